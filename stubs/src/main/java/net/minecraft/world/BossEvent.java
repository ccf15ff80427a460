// Stand-in for Minecraft's net.minecraft.world.BossEvent: a boss bar's colour and style.
package net.minecraft.world;

public abstract class BossEvent {
    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_6,
        NOTCHED_10,
        NOTCHED_12,
        NOTCHED_20
    }
}
