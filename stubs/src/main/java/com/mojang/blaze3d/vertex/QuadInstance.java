// Stand-in for Minecraft's QuadInstance: the colour and light one baked quad is drawn with.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public int lightCoords() {
        return lightCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }

    public int overlayCoords() {
        return overlayCoords;
    }
}
