// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: spawn categories of entity types.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(false, 128),
    CREATURE(true, 128),
    AMBIENT(false, 128),
    AXOLOTLS(false, 128),
    UNDERGROUND_WATER_CREATURE(false, 128),
    WATER_CREATURE(false, 128),
    WATER_AMBIENT(false, 64),
    MISC(true, 128);

    private final boolean persistent;
    /**
     * Stored but never read here; vanilla exposes it through getDespawnDistance.
     */
    private final int despawnDistance;

    MobCategory(boolean persistent, int despawnDistance) {
        this.persistent = persistent;
        this.despawnDistance = despawnDistance;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getNoDespawnDistance() {
        return 32;
    }
}
