// Stand-in host's seam for the loader's part of the game loop: the host's client calls these where a
// loader fires its events; the launch sets the running loader's hooks.
package stubs.launch;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public interface LoaderHooks {
    default void tickStart(Minecraft mc) { }
    default void tickEnd(Minecraft mc) { }
    default void frameStart(DeltaTracker timer) { }
    default void frameEnd(DeltaTracker timer) { }
    /** The world is drawn: after the translucent terrain, then after the particles (end of the main pass). */
    default void afterTranslucent() { }
    default void afterParticles() { }
    /** The player's field-of-view modifier, as the loader's listeners change it. */
    default float fovModifier(float modifier) { return modifier; }
    /** The HUD layers, drawn while a world is open. */
    default void renderHud(GuiGraphicsExtractor graphics, DeltaTracker timer) { }
    /** After the screen, the last thing of the GUI. */
    default void guiPost(GuiGraphicsExtractor graphics, DeltaTracker timer) { }
    default void screenInit(Screen screen) { }
    default void loggedIn(ClientPacketListener listener) { }
    default void loggedOut(ClientPacketListener listener) { }

    /** The running loader's hooks; none until the launch sets them. */
    final class Current {
        public static LoaderHooks hooks = new LoaderHooks() { };

        private Current() {
        }
    }

    static LoaderHooks get() {
        return Current.hooks;
    }

    /** The loader's key registration: the registered mappings join the client's options, after the vanilla ones. */
    static void addKeyMappings(List<KeyMapping> registered) {
        var options = Minecraft.getInstance().options;
        options.keyMappings = Stream.concat(Stream.of(options.keyMappings), registered.stream()).toArray(KeyMapping[]::new);
    }

    /** Adds a widget to a screen, as the loaders' screen events do. */
    static void addWidget(Screen screen, AbstractWidget widget) {
        try {
            WidgetAccess.ADD.invoke(screen, (GuiEventListener) widget);
        } catch (Throwable e) {
            throw new IllegalStateException("Cannot add a widget to " + screen, e);
        }
    }

    final class WidgetAccess {
        static final MethodHandle ADD;

        static {
            try {
                ADD = MethodHandles.privateLookupIn(Screen.class, MethodHandles.lookup()).findVirtual(Screen.class,
                        "addRenderableWidget", MethodType.methodType(GuiEventListener.class, GuiEventListener.class));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private WidgetAccess() {
        }
    }
}
