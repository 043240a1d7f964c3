// Stand-in for Fabric API's Screens: a screen's widget list, written from the mod's calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's widgets; a widget added here is added to the screen as a renderable widget. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            @Override
            public boolean add(AbstractWidget widget) {
                try {
                    ADD.invoke(screen, (GuiEventListener) widget);
                } catch (Throwable e) {
                    throw new IllegalStateException("Cannot add a widget to " + screen, e);
                }
                return true;
            }

            private List<AbstractWidget> widgets() {
                return screen.children().stream()
                        .filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast)
                        .toList();
            }
        };
    }

    /** Screen.addRenderableWidget is protected: reached as the loader's screen access would. */
    private static final MethodHandle ADD;

    static {
        try {
            ADD = MethodHandles.privateLookupIn(Screen.class, MethodHandles.lookup()).findVirtual(Screen.class,
                    "addRenderableWidget", MethodType.methodType(GuiEventListener.class, GuiEventListener.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
