// Stand-in for Jade's client (test data, installed as a mod jar by CompatIT): holds the tick handler and
// ticks it once a client tick, printing whether the tick ran and whether a tooltip is held when that changes.
package snownee.jade;

import snownee.jade.overlay.WailaTickHandler;

public final class JadeClient {
    /**
     * The single handler that both tickHandler and onClientTick use.
     */
    private static final WailaTickHandler TICK_HANDLER = new WailaTickHandler();
    /**
     * Null at start, so the first tick always prints.
     */
    private static String last;

    private JadeClient() {
    }

    public static WailaTickHandler tickHandler() {
        return TICK_HANDLER;
    }

    static void onClientTick() {
        // Read before ticking; a higher count afterwards means tickClient really ran.
        int before = TICK_HANDLER.ticks;
        TICK_HANDLER.tickClient();
        String state = (TICK_HANDLER.ticks > before ? "tick runs" : "tick skipped") + ", tooltip "
                + (TICK_HANDLER.rootElement == null ? "cleared" : "shown");
        // Printed only when the state changes, so the log shows each change once.
        if (!state.equals(last)) System.out.println("[jade] " + state);
        last = state;
    }
}
