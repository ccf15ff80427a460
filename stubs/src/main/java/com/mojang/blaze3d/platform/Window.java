// Stand-in for Minecraft's Window: the window's size in pixels, its GUI scale and the keys held down on it; no native window exists.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final Set<Integer> held = new HashSet<>();
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public float getAppropriateLineWidth() {
        return (float) Math.max(2.5, guiScale);
    }

    /// A key (SDL key code) pressed or let go on the window: it is held down or not.
    public void key(int key, boolean down) {
        if (down) held.add(key);
        else held.remove(key);
    }

    public boolean isKeyDown(int key) {
        return held.contains(key);
    }
}
