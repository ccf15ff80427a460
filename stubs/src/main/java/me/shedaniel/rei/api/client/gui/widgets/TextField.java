// Stand-in for REI's me.shedaniel.rei.api.client.gui.widgets.TextField: a text field and whether it has the keyboard.
package me.shedaniel.rei.api.client.gui.widgets;

public class TextField extends Widget {
    private boolean focused;

    public boolean isFocused() {
        return focused;
    }
}
