package me.welbevik.unbound.block.gate;

import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Which world a gate stands in, kept as a block state property.
 *
 * <p>Unknown world ids, and levels without a world, fall back to {@code EARTH}.
 */
public enum GateWorld implements StringRepresentable {
    EARTH("earth"),
    MOON("moon"),
    MERCURY("mercury"),
    VENUS("venus"),
    MARS("mars"),
    JUPITER("jupiter"),
    SATURN("saturn"),
    URANUS("uranus"),
    NEPTUNE("neptune"),
    END("end"),
    FACET("facet"),
    HIVE("hive"),
    BREATH("breath"),
    EYE("eye"),
    NETHER("nether"),
    FORGE("forge"),
    ASH("ash"),
    MYCELIUM("mycelium"),
    LAMENT("lament");

    /**
     * The property values are the ids below, so renaming an id changes how existing gate blocks
     * are stored.
     */
    public static final EnumProperty<GateWorld> PROPERTY = EnumProperty.create("world", GateWorld.class);

    private final String id;

    GateWorld(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** The world a gate answers where it stands. */
    public static GateWorld of(Level level) {
        World world = Worlds.of(level.dimension());
        return world == null ? EARTH : byId(world.id());
    }

    public static GateWorld byId(String id) {
        // A world id not listed here reads as EARTH, the same as a level without a world.
        for (GateWorld world : values()) if (world.id.equals(id)) return world;
        return EARTH;
    }
}
