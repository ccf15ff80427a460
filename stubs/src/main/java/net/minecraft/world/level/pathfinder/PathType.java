// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: the kind of node a path meets.
package net.minecraft.world.level.pathfinder;

/**
 * Unlike Minecraft's PathType, this stub has no getMalus, so the stored malus is never read.
 */
public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    TRAPDOOR(0.0F),
    FENCE(-1.0F),
    LAVA(-1.0F),
    WATER(8.0F),
    WATER_BORDER(8.0F),
    RAIL(0.0F),
    DANGER_FIRE(8.0F),
    DAMAGE_FIRE(16.0F),
    FIRE(16.0F),
    FIRE_IN_NEIGHBOR(8.0F),
    DAMAGING(8.0F),
    DAMAGING_IN_NEIGHBOR(8.0F),
    STICKY_HONEY(8.0F),
    DOOR_OPEN(0.0F),
    DOOR_WOOD_CLOSED(-1.0F),
    DOOR_IRON_CLOSED(-1.0F),
    LEAVES(-1.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }
}
