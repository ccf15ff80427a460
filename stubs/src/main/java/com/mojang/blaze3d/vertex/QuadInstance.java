// Stand-in for Minecraft's QuadInstance: the colour and light one baked quad is drawn with.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }
}
