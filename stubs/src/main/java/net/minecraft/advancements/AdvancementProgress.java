// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: whether a player has completed an advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }
}
