// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the fraction of a tick passed since the last game tick.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
