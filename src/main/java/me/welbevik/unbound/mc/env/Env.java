package me.welbevik.unbound.mc.env;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.mc.world.Levels;
import me.welbevik.unbound.network.EnvDataPayload;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.attribute.AttributeType;
import net.minecraft.world.attribute.AttributeTypes;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * The environment values of the mod's dimensions: sky, fog, clouds, light and the few gameplay
 * rules, read from the environment data ({@link EnvData}) in the dimensions it lists and from the
 * level's own attributes everywhere else.
 *
 * <p>In a dimension the data lists ("owned"), a value starts at the attribute's default, then the
 * dimension's override, then each of the dimension's timelines at the level's day time, then the
 * override of the biome at the position, each folded in by its modifier.
 */
public final class Env {
    private Env() {
    }

    /** Kind of the colours with alpha (cloud colour, sunrise glow): alpha 0 shows none. */
    private static final AttributeType<Vector4fc> RGBA = new AttributeType<>("rgba_color");

    /** The attributes the data may name, by the id their files use. */
    private static final Map<Identifier, EnvironmentAttribute<?>> DECLARED = new HashMap<>();
    private static final Map<EnvironmentAttribute<?>, Identifier> IDS = new HashMap<>();

    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = vanilla("visual/sky_color", EnvironmentAttributes.SKY_COLOR);
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = vanilla("visual/fog_color", EnvironmentAttributes.FOG_COLOR);
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = vanilla("visual/fog_start_distance", EnvironmentAttributes.FOG_START_DISTANCE);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = vanilla("visual/fog_end_distance", EnvironmentAttributes.FOG_END_DISTANCE);
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = vanilla("visual/sky_fog_end_distance", EnvironmentAttributes.SKY_FOG_END_DISTANCE);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = vanilla("visual/sky_light_factor", EnvironmentAttributes.SKY_LIGHT_FACTOR);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = vanilla("visual/sky_light_level", EnvironmentAttributes.SKY_LIGHT_LEVEL);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = vanilla("visual/star_brightness", EnvironmentAttributes.STAR_BRIGHTNESS);
    public static final EnvironmentAttribute<Float> SUN_ANGLE = vanilla("visual/sun_angle", EnvironmentAttributes.SUN_ANGLE);
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = vanilla("visual/cloud_height", EnvironmentAttributes.CLOUD_HEIGHT);
    public static final EnvironmentAttribute<Boolean> MONSTERS_BURN = vanilla("gameplay/monsters_burn", EnvironmentAttributes.MONSTERS_BURN);

    /** How far the fog over the clouds reaches; 0 by default, which leaves the cloud pass alone. */
    public static final EnvironmentAttribute<Float> CLOUD_FOG_END_DISTANCE = own("visual/cloud_fog_end_distance",
            EnvironmentAttribute.builder(AttributeTypes.FLOAT).defaultValue(0f).build());
    /** Clouds with alpha 0 are not drawn. Plain white by default. */
    public static final EnvironmentAttribute<Vector4fc> CLOUD_COLOR = own("visual/cloud_color",
            EnvironmentAttribute.builder(RGBA).defaultValue((Vector4fc) new Vector4f(1f, 1f, 1f, 1f)).notPositional().build());
    /** The glow around the sun at dawn and dusk; alpha 0, the default, shows none. */
    public static final EnvironmentAttribute<Vector4fc> SUNRISE_SUNSET_COLOR = own("visual/sunrise_sunset_color",
            EnvironmentAttribute.builder(RGBA).defaultValue((Vector4fc) new Vector4f()).build());

    /** What each player was last sent: resent when the data reloads, the dimension changes or a new biome with its own file is entered. */
    private record Synced(int generation, Identifier dimension, Set<Identifier> biomes) {
    }

    private static final Map<ServerPlayer, Synced> SYNCED = new MapMaker().weakKeys().makeMap();
    /** Which dimension each dimension type was last seen in, since a type does not know its own id. */
    private static final Map<DimensionType, Identifier> TYPES = new MapMaker().weakKeys().makeMap();

    private static <V> EnvironmentAttribute<V> vanilla(String path, EnvironmentAttribute<V> attribute) {
        return declare(Identifier.withDefaultNamespace(path), attribute);
    }

    private static <V> EnvironmentAttribute<V> own(String path, EnvironmentAttribute<V> attribute) {
        return declare(Identifier.fromNamespaceAndPath("unbound", path), attribute);
    }

    private static <V> EnvironmentAttribute<V> declare(Identifier id, EnvironmentAttribute<V> attribute) {
        DECLARED.put(id, attribute);
        IDS.put(attribute, id);
        return attribute;
    }

    /**
     * The attribute under {@code id}, checked to hold {@code kind}; resolved on every call, so
     * attributes registered later are found.
     */
    public static <V> EnvironmentAttribute<V> key(Identifier id, EnvKey.Kind kind) {
        return new EnvKey<V>(id, kind).attribute();
    }

    /** A declared attribute, else a registered one, else null. */
    static @Nullable EnvironmentAttribute<?> attribute(Identifier id) {
        EnvironmentAttribute<?> declared = DECLARED.get(id);
        if (declared != null) {
            return declared;
        }
        return BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.get(id).map(holder -> (EnvironmentAttribute<?>) holder.value()).orElse(null);
    }

    private static @Nullable Identifier id(EnvironmentAttribute<?> attribute) {
        Identifier declared = IDS.get(attribute);
        return declared != null ? declared : BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.getKey(attribute);
    }

    /** The value an attribute has where nothing changes it. */
    public static <V> V defaultValue(EnvironmentAttribute<V> attribute) {
        return attribute.defaultValue();
    }

    /** The value for the level as a whole: biomes are not consulted. */
    public static <V> V get(Level level, EnvironmentAttribute<V> attribute) {
        return value(level, attribute, null);
    }

    public static <V> V get(Level level, EnvironmentAttribute<V> attribute, Vec3 position) {
        return value(level, attribute, BlockPos.containing(position));
    }

    public static <V> V get(Level level, EnvironmentAttribute<V> attribute, BlockPos pos) {
        return value(level, attribute, pos);
    }

    @SuppressWarnings("unchecked")
    private static <V> V value(Level level, EnvironmentAttribute<V> attribute, @Nullable BlockPos pos) {
        EnvData.Dimension dimension = dimension(level);
        Identifier key = id(attribute);
        if (dimension == null || key == null) {
            // Not ours: the level's own attribute layers answer.
            return pos == null
                    ? level.environmentAttributes().getDimensionValue(attribute)
                    : level.environmentAttributes().getValue(attribute, pos);
        }
        EnvData.Tables tables = EnvData.tables(level.isClientSide());
        Object value = attribute.defaultValue();
        Object entry = dimension.attributes().get(key);
        if (entry != null) {
            value = EnvData.resolve(value, entry);
        }
        for (Identifier id : dimension.timelines()) {
            EnvData.Timeline timeline = tables.timelines().get(id);
            EnvData.Track track = timeline == null ? null : timeline.tracks().get(key);
            if (track != null) {
                value = EnvData.sample(timeline, track, level.getDayTime(), value);
            }
        }
        if (pos != null) {
            Identifier biome = biome(level, pos);
            Map<Identifier, Object> overrides = biome == null ? null : tables.biomes().get(biome);
            Object local = overrides == null ? null : overrides.get(key);
            if (local != null) {
                value = EnvData.resolve(value, local);
            }
        }
        return attribute.sanitizeValue((V) value);
    }

    private static EnvData.@Nullable Dimension dimension(Level level) {
        if (!level.isClientSide() && level.getServer() != null) {
            // Normally a no-op: the reload listener has loaded the tables already.
            EnvData.ensure(level.getServer().getResourceManager());
        }
        Identifier id = level.dimension().identifier();
        TYPES.put(level.dimensionType(), id);
        return EnvData.tables(level.isClientSide()).dimensions().get(id);
    }

    private static @Nullable Identifier biome(Level level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey().map(key -> key.identifier()).orElse(null);
    }

    /**
     * The fraction of the day (0 to 1) for a dimension type whose dimension the data gives a sun
     * angle, from that angle in degrees; NaN when it gives none.
     */
    public static float timeOfDay(DimensionType type, long dayTime) {
        Identifier dimension = TYPES.get(type);
        if (dimension == null) {
            return Float.NaN;
        }
        // The server's tables where it has them; on a client connected elsewhere, the synced ones.
        EnvData.Tables tables = EnvData.tables(false);
        if (!tables.dimensions().containsKey(dimension)) {
            tables = EnvData.tables(true);
        }
        EnvData.Dimension table = tables.dimensions().get(dimension);
        if (table == null) {
            return Float.NaN;
        }
        Identifier key = IDS.get(SUN_ANGLE);
        Object entry = table.attributes().get(key);
        Object angle = entry == null ? null : EnvData.resolve(SUN_ANGLE.defaultValue(), entry);
        for (Identifier id : table.timelines()) {
            EnvData.Timeline timeline = tables.timelines().get(id);
            EnvData.Track track = timeline == null ? null : timeline.tracks().get(key);
            if (track != null) {
                angle = EnvData.sample(timeline, track, dayTime, angle == null ? SUN_ANGLE.defaultValue() : angle);
            }
        }
        if (!(angle instanceof Float degrees)) {
            return Float.NaN;
        }
        // Wrapped into [0, 1): 90 degrees gives 0.25, -90 gives 0.75.
        return (float) Math.floorMod(Math.round(degrees * 1000.0), 360_000L) / 360_000f;
    }

    /** The listener that reads the environment data with the other server resources. */
    public static PreparableReloadListener reloader() {
        return new Reload();
    }

    /** Reads the tables afresh from each resource manager it is handed. */
    private static final class Reload implements ResourceManagerReloadListener {
        @Override
        public void onResourceManagerReload(ResourceManager resources) {
            EnvData.load(resources);
        }
    }

    /** Takes the tables the server sent, on the client. */
    public static void receive(EnvDataPayload payload) {
        EnvData.accept(payload.data());
    }

    /**
     * Sends the player the data for their dimension, and for the biomes with their own file they
     * have stood in, whenever that differs from what they were last sent.
     */
    public static void sync(ServerPlayer player) {
        ServerLevel level = Levels.of(player);
        dimension(level);
        int generation = EnvData.generation();
        Identifier dimension = level.dimension().identifier();
        Identifier biome = biome(level, player.blockPosition());
        // Biomes without a file change nothing on the client, so they never trigger a send.
        boolean known = biome != null && EnvData.files().biomes().containsKey(biome);

        Synced last = SYNCED.get(player);
        boolean current = last != null && last.generation() == generation && last.dimension().equals(dimension);
        if (current && (!known || last.biomes().contains(biome))) {
            return;
        }
        // The client replaces its biome table with each bundle, so every biome sent so far goes
        // again.
        Set<Identifier> biomes = new HashSet<>(current ? last.biomes() : Set.of());
        if (known) {
            biomes.add(biome);
        }
        // Dimension tables only change on reload, so they go with the first send of each load.
        boolean definitive = last == null || last.generation() != generation;
        Services.NETWORK.sendToPlayer(player, new EnvDataPayload(EnvData.bundle(dimension, biomes, definitive)));
        SYNCED.put(player, new Synced(generation, dimension, Set.copyOf(biomes)));
    }
}
