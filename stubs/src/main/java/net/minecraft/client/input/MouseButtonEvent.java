// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse button press at a screen position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & KeyEvent.SHIFT) != 0;
    }

    public boolean hasControlDownWithQuirk() {
        return (modifiers & (InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY ? KeyEvent.SUPER : KeyEvent.CONTROL)) != 0;
    }
}
