/*
 * Static helpers that read the live keyboard state from the client and pack it into GLFW modifier
 * bits, plus a small detector that turns two close presses into a double click. Both screen base
 * classes call modifiers() when building a Click, and each keeps its own DoubleClick, feeding it
 * every mouse press.
 */
package me.welbevik.unbound.mc.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.util.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.lwjgl.glfw.GLFW;

public final class Input {
    private Input() {
    }

    public static boolean shiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    public static boolean controlDown() {
        return Minecraft.getInstance().hasControlDown();
    }

    public static boolean altDown() {
        return Minecraft.getInstance().hasAltDown();
    }

    public static boolean keyDown(int key) {
        return InputConstants.isKeyDown(key);
    }

    /**
     * True on macOS; modifiers() uses it to report held Control as GLFW_MOD_SUPER instead of
     * GLFW_MOD_CONTROL.
     */
    public static boolean editWithCommand() {
        return Minecraft.ON_OSX;
    }

    public static boolean editDown() {
        return Minecraft.getInstance().hasControlDown();
    }

    public static void textInput(GuiEventListener listener, boolean focused) {
    }

    public static boolean textInputActive() {
        return true;
    }

    /**
     * Builds the mask from the current key state: with Shift and Control held this gives
     * GLFW_MOD_SHIFT | GLFW_MOD_SUPER on macOS, and GLFW_MOD_SHIFT | GLFW_MOD_CONTROL elsewhere.
     */
    static int modifiers() {
        return (shiftDown() ? GLFW.GLFW_MOD_SHIFT : 0)
                | (altDown() ? GLFW.GLFW_MOD_ALT : 0)
                | (controlDown() ? editWithCommand() ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL : 0);
    }

    /**
     * Remembers the previous press; button starts at -1, so the very first press can never match.
     */
    static final class DoubleClick {
        private long last;
        private int button = -1;
        private double x;
        private double y;

        boolean press(double x, double y, int button) {
            final long millis = Util.getMillis();
            // A press is a double click only with the same button, under 250 ms after the last
            // press and within 2 units on each axis; for example, presses at (10,10) then
            // (11,10.5) 100 ms apart qualify.
            final boolean double_click = button == this.button
                    && millis - this.last < 250
                    && Math.abs(x - this.x) < 2.0
                    && Math.abs(y - this.y) < 2.0;
            // Resetting the time to 0 after a double click makes a third quick press start a new
            // pair rather than count as another double click.
            this.last = double_click ? 0 : millis;
            this.button = button;
            this.x = x;
            this.y = y;
            return double_click;
        }
    }
}
