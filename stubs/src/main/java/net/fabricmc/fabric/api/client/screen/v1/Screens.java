// Stand-in for Fabric API's Screens: a screen's widget list, written from the mod's calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import stubs.launch.LoaderHooks;

public final class Screens {
    private Screens() {
    }

    /** The screen's widgets; a widget added here is added to the screen as a renderable widget. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        // Removing through this list throws UnsupportedOperationException, unlike Fabric API,
        // whose list also takes widgets off the screen.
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
                LoaderHooks.addWidget(screen, widget);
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
}
