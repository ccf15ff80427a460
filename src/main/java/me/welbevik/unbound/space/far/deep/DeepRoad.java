/*
 * FarRoad for the deep route into the UNDERDEEP dimension. It sets reach and fuel by resonance,
 * iron-block ballast by distance, the charge conditions, and where and how a ship leaves for home.
 * Its rhythm gesture works through beat, which rebuilds the press time from a client tick and
 * finds the nearest beat of the target's DeepPulse. A hit counts once per pilot through COUNTED,
 * and a miss damages the hull. Per-tick hazards, a surface reset on arrival and the telescope
 * recording rule complete the road.
 */
package me.welbevik.unbound.space.far.deep;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.marks.RoadMarks;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoad;
import me.welbevik.unbound.space.far.FarTarget;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Глубокий маршрут: полёт корабля вниз, в Подглубь.
 */
public final class DeepRoad extends FarRoad {
    public static final ResourceKey<Level> UNDERDEEP =
            ResourceKey.create(Registries.DIMENSION, ModCommon.id("underdeep"));

    /**
     * Indexed by resonance minus one, and resonance above the table length uses the last entry.
     */
    private static final float[] REACH = {2000f, 5000f, 6371f};
    /** Множитель топлива по резонансу*/
    private static final float[] THRIFT = {1f, 0.8f, 0.65f};

    public static final int CLEAR = 24;
    /** Наклон носа книзу, градусы*/
    public static final float PLUMB = 30f;
    /** Сколько км даёт один блок балласта*/
    public static final float BALLAST_KM = 400f;
    public static final float MISS = 2f;
    /**
     * The only accepted ballast item is the iron block.
     */
    private static final List<Supplier<Item>> IRON =
            List.of(() -> Items.IRON_BLOCK);

    /** Последний засчитанный удар каждого пилота*/
    private static final Map<ServerPlayer, Long> COUNTED = new WeakHashMap<>();

    public static final String RINGS = "ringwright/rings";

    public DeepRoad() {
        super("deep", UNDERDEEP, RealmSpaces.DEPTHS, "vent", "crucible_jacket",
                Gesture.RHYTHM, Return.SURFACE, 0xFF7A2C);
    }

    @Override
    public float reach(int resonance) {
        // Resonance 0 or less reaches 0, resonance 2 reaches 5000, and 3 or more reaches 6371.
        return resonance <= 0 ? 0f : REACH[Math.min(resonance, REACH.length) - 1];
    }

    @Override
    public float fuel(float distance, int resonance) {
        // At distance 2000, base = 3.2 + 2.8 = 6.0. With resonance 2 that gives 1000 * 6.0 * 0.8 =
        // 4800 before capped.
        float base = 3.2f + 2.8f * (float) Math.sqrt(distance / 2000f);
        float thrift = THRIFT[Math.max(1, Math.min(resonance, THRIFT.length)) - 1];
        return capped(1000f * base * thrift);
    }

    /** Балласт из железных блоков*/
    @Override
    public List<Cost> costs(FarPlace place, int resonance) {
        return List.of(new Cost(IRON, ballast(place), false, "ballast"));
    }

    /** Число блоков балласта по дальности, не меньше одного*/
    public static int ballast(FarPlace place) {
        // Distance 1000 needs ceil(2.5) = 3 blocks, and distance 0 still needs 1.
        return Math.max(1, (int) Math.ceil(place.distance() / BALLAST_KM));
    }

    @Override
    public Supplier<Item> supply() {
        return ModItems.DEEP_EMBER;
    }

    @Override
    public int ticks(FarTarget.Mode mode) {
        return switch (mode) {
            case JUMP -> 140;
            case BACK -> 120;
            case PULL -> 360;
        };
    }

    /** Заряд только глубоко внизу и носом к земле*/
    @Override
    public @Nullable Component cannotCharge(ShipEntity ship) {
        // The ship must be at Y -152 or lower.
        if (ship.getY() > -152.0) {
            return text("in_layer", CLEAR);
        }
        // Positive pitch looks down, so the nose must point at least 60 degrees below level.
        if (ship.getXRot() < 90f - PLUMB) {
            return text("nose_down", Math.round(PLUMB));
        }
        return null;
    }

    @Override
    public Vec3 homeExit(ShipEntity ship) {
        // разброс выхода по UUID корабля, до 40 блоков по каждой оси
        Vec3 c = RealmSpaces.CRUCIBLE;
        // Two bytes of the UUID each map 0..255 onto -40..+40, so one ship always gets the same
        // offset. The exit lies 220 blocks along +X from the crucible, at Y -198.
        long bits = ship.getUUID().getLeastSignificantBits();
        double offsetX = ((bits & 0xFF) - 127.5) / 127.5 * 40.0;
        double offsetZ = ((bits >> 16 & 0xFF) - 127.5) / 127.5 * 40.0;
        return new Vec3(c.x + 220.0 + offsetX, -198.0, c.z + offsetZ);
    }

    /** Курс домой: к цели по горизонтали и круто вверх*/
    @Override
    public Vec3 homeHeading(@Nullable FarPlace destination, ShipEntity ship) {
        Vec3 toward = destination == null ? ship.getLookAngle() : destination.direction();
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // A direction with no horizontal part falls back to +Z.
        Vec3 dir = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        // Mixing 0.45 horizontal with 0.9 upward gives a climb of about 63 degrees.
        return dir.scale(0.45).add(0, 0.9, 0).normalize();
    }

    @Override
    public float[][] figure(@Nullable FarPlace place, boolean full) {
        return DeepPulse.figure(place, full);
    }

    @Override
    public int beat(ServerPlayer pilot, ShipEntity ship, FarTarget target, int pressTick, long now) {
        // младшие 31 бит времени от клиента дополняются старшими битами серверного
        long origin = (now & ~0x7fff_ffffL) | (pressTick & 0x7fff_ffffL);
        if (origin > now + 6L) origin -= 1L << 31;
        ServerLevel world = pilot.level();
        // слишком старая или из будущего метка не считается
        if (now - origin > 40L || origin > now + 6L) return 0;
        DeepPulse.Pulse pulse = DeepPulse.of(target.to());
        // Ticks are divided by 20 because pulse gaps are in seconds.
        DeepPulse.Near near = DeepPulse.near(pulse, origin / 20.0);
        // каждый удар засчитывается один раз, номер должен расти
        Long done = COUNTED.get(pilot);
        // A hit is a press within 0.255 s of the nearest beat, on either side.
        if (Math.abs(near.off()) <= DeepPulse.WINDOW) {
            // A repeat press on a beat already counted returns 0 rather than a miss, so it costs
            // no hull.
            if (done != null && near.beat() <= done) return 0;
            COUNTED.put(pilot, near.beat());
            world.playSound(null, ship.blockPosition(), ModSounds.of("act.deep.crust"),
                    SoundSource.PLAYERS, 2.0f, 0.6f);
            world.playSound(null, ship.blockPosition(),
                    ModSounds.layer(SoundEvents.ANVIL_LAND), SoundSource.PLAYERS, 0.5f, 0.5f);
            // The result is 1 for a counted hit, 0 for an ignored press and -1 for a miss.
            return 1;
        }
        // промах бьёт по корпусу
        if (!pilot.hasInfiniteMaterials())
            ShipUpkeep.damage(world, ship, 2.0f);
        world.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.FIRECHARGE_USE),
                SoundSource.PLAYERS, 1.2f, 0.6f);
        world.playSound(null, ship.blockPosition(), ModSounds.layer(SoundEvents.FIRE_EXTINGUISH),
                SoundSource.PLAYERS, 0.8f, 0.5f);
        return -1;
    }

    @Override
    public void places(ServerLevel root) {
        DeepHazards.tick(root);
        RoadMarks.tick(root);
    }

    @Override
    public void work(ServerPlayer pilot, String target, int step) {
    }

    /** По возвращении на поверхность сбрасываются глубинные состояния*/
    @Override
    public void arrived(ServerPlayer pilot, @Nullable FarPlace destination, boolean firstVisit) {
        // A null destination means the ship came back to the surface.
        if (destination == null) {
            PressureBound.surfaced(pilot);
            BuriedWorld.surfaced(pilot);
        }
    }

    @Override
    public boolean records(ServerPlayer pilot, ObservingSession session) {
        // Recording needs a magma-sky tier, a session in the Nether, and either infinite materials
        // or the RINGS progress mark.
        return session.tier().sky() == TelescopeTier.Sky.MAGMA
                && session.dimension() == Level.NETHER
                && (pilot.hasInfiniteMaterials()
                    || ProgressManager.of(pilot).has(RINGS));
    }
}
