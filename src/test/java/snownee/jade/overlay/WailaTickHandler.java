// Stand-in for Jade's tick handler (test data): each tick shows a tooltip for what the crosshair is on.
package snownee.jade.overlay;

/**
 * tickClient counts ticks and sets rootElement to a fixed string, so a tooltip is shown after
 * every call.
 */
public class WailaTickHandler {
    /** The tooltip on screen, null when none. */
    public Object rootElement;
    public int ticks;

    public void tickClient() {
        ticks++;
        rootElement = "tooltip";
    }
}
