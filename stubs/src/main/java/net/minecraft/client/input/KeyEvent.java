// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a key press with its scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int SHIFT = 1, CONTROL = 2, ALT = 4, SUPER = 8;

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & CONTROL) != 0;
    }

    public boolean hasControlDownWithQuirk() {
        return (modifiers & (InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY ? SUPER : CONTROL)) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & ALT) != 0;
    }
}
