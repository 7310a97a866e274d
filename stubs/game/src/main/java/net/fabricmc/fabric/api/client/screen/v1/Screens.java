// Stand-in of the Fabric API: a screen's widgets as a live list (adding one makes it a child drawn by the screen).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            private List<AbstractWidget> now() {
                return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
            }

            @Override
            public AbstractWidget get(int index) {
                return now().get(index);
            }

            @Override
            public int size() {
                return now().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                screen.addEventWidget(widget);
            }
        };
    }
}
