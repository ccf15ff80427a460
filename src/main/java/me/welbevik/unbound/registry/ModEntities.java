/*
 * Declares every entity type through ENTITIES. The special entities are fixed fields. Creatures
 * are registered in a static block, one per CreatureKind in CreatureRoster.ALL. Each creature's
 * Java class and tracking range come from its kind's roster membership and abilities. Two maps
 * connect kinds and types: CREATURES maps kind to supplier, and KINDS maps a built type back to
 * its kind. KINDS only fills as the creature factories run.
 */
package me.welbevik.unbound.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.CreatureRoster;
import me.welbevik.unbound.creature.HostileCreature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.creature.watch.WatchRing;
import me.welbevik.unbound.entity.RocketEntity;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.devourer.DevourerHead;
import me.welbevik.unbound.space.devourer.DevourerLink;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    public static final Registrar<EntityType<?>> ENTITIES = new Registrar<>(Registries.ENTITY_TYPE);

    private ModEntities() {}

    /**
     * A 1-by-6 box, width by height, tracked within 16 chunks. Position is synced every 20 ticks,
     * and the entity is immune to fire.
     */
    public static final Supplier<EntityType<RocketEntity>> ROCKET = ENTITIES.register("rocket",
            key -> EntityType.Builder.<RocketEntity>of(RocketEntity::new, MobCategory.MISC)
                    .sized(1f, 6f).clientTrackingRange(16).updateInterval(20).fireImmune().build(key));

    /**
     * Synced every tick, the shortest interval among these types. The hitbox is 3 wide and 1.5
     * tall.
     */
    public static final Supplier<EntityType<ShipEntity>> SHIP = ENTITIES.register("ship",
            key -> EntityType.Builder.of(ShipEntity::new, MobCategory.MISC)
                    .sized(3f, 1.5f).clientTrackingRange(16).updateInterval(1).fireImmune().build(key));

    /**
     * Tracked over a smaller range of 10 chunks and synced every 40 ticks.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.space.belt.DriftRock>> DRIFT_ROCK =
            ENTITIES.register("drift_rock",
                    key -> EntityType.Builder.<me.welbevik.unbound.space.belt.DriftRock>of(
                            me.welbevik.unbound.space.belt.DriftRock::new, MobCategory.MISC)
                            .sized(4f, 3f).clientTrackingRange(10).updateInterval(40).fireImmune().build(key));

    /**
     * A 24-block cube synced only every 100 ticks. noSave keeps it out of saved chunk data.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.space.comet.CometNucleus>> COMET_NUCLEUS =
            ENTITIES.register("comet_nucleus",
                    key -> EntityType.Builder.<me.welbevik.unbound.space.comet.CometNucleus>of(
                            me.welbevik.unbound.space.comet.CometNucleus::new, MobCategory.MISC)
                            .sized(24f, 24f).clientTrackingRange(16).updateInterval(100)
                            .noSave().fireImmune().build(key));

    /**
     * An 8-block cube tracked within 20 chunks and synced every 60 ticks.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.space.combat.RaiderEntity>> RAIDER =
            ENTITIES.register("raider",
                    key -> EntityType.Builder.<me.welbevik.unbound.space.combat.RaiderEntity>of(
                            me.welbevik.unbound.space.combat.RaiderEntity::new, MobCategory.MISC)
                            .sized(8f, 8f).clientTrackingRange(20).updateInterval(60)
                            .fireImmune().build(key));

    public static final Supplier<EntityType<me.welbevik.unbound.entity.MeteorEntity>> METEOR =
            ENTITIES.register("meteor",
                    key -> EntityType.Builder.<me.welbevik.unbound.entity.MeteorEntity>of(
                            me.welbevik.unbound.entity.MeteorEntity::new, MobCategory.MISC)
                            .sized(1.5f, 1.5f).clientTrackingRange(16).updateInterval(20)
                            .fireImmune().build(key));

    /**
     * The only fixed type here without fireImmune. It is a quarter-block cube tracked within 4
     * chunks.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.creature.Spit>> SPIT =
            ENTITIES.register("spit",
                    key -> EntityType.Builder.<me.welbevik.unbound.creature.Spit>of(
                            me.welbevik.unbound.creature.Spit::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10)
                            .build(key));

    /**
     * This type and the next three have zero size, no loot table and no saving. They are sized 0
     * by 0, so they have no hitbox.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.creature.boss.BossFx>> BOSS_FX =
            ENTITIES.register("boss_fx",
                    key -> EntityType.Builder.of(me.welbevik.unbound.creature.boss.BossFx::new, MobCategory.MISC)
                            .noLootTable().noSave().sized(0f, 0f).clientTrackingRange(10).updateInterval(1)
                            .build(key));

    public static final Supplier<EntityType<me.welbevik.unbound.creature.boss.BossBeam>> BOSS_BEAM =
            ENTITIES.register("boss_beam",
                    key -> EntityType.Builder.of(me.welbevik.unbound.creature.boss.BossBeam::new, MobCategory.MISC)
                            .noLootTable().noSave().sized(0f, 0f).clientTrackingRange(10).updateInterval(1)
                            .build(key));

    public static final Supplier<EntityType<me.welbevik.unbound.gear.GearDisplay>> GEAR_FX =
            ENTITIES.register("gear_fx",
                    key -> EntityType.Builder.of(me.welbevik.unbound.gear.GearDisplay::new, MobCategory.MISC)
                            .noLootTable().noSave().sized(0f, 0f).clientTrackingRange(10).updateInterval(1)
                            .build(key));

    /**
     * Synced every 2 ticks instead of every tick like the three effect types above.
     */
    public static final Supplier<EntityType<me.welbevik.unbound.space.station.order.ConvoyDrone>> CONVOY_DRONE =
            ENTITIES.register("convoy_drone",
                    key -> EntityType.Builder.of(
                            me.welbevik.unbound.space.station.order.ConvoyDrone::new, MobCategory.MISC)
                            .noLootTable().noSave().sized(0f, 0f).clientTrackingRange(16)
                            .updateInterval(2).build(key));

    /**
     * Insertion order follows CreatureRoster.ALL, and creatures() exposes this order.
     */
    private static final Map<CreatureKind, Supplier<EntityType<Creature>>> CREATURES = new LinkedHashMap<>();
    /** Обратный поиск вида по типу сущности. */
    private static final Map<EntityType<?>, CreatureKind> KINDS = new java.util.HashMap<>();

    static {
        // Runs during class initialization and registers one entity type per roster kind.
        for (CreatureKind kind : CreatureRoster.ALL) {
            // Класс сущности выбирается по способностям вида.
            CREATURES.put(kind, ENTITIES.register(kind.id(), key -> {
                // The first matching rule picks the class, checked in order: native roster,
                // COLOSSAL, SENTRY, boss, hostile. A colossal boss becomes a DevourerHead and a
                // colossal non-boss becomes a DevourerLink. A boss listed in NativeRoster still
                // becomes a NativeCreature. The tracking range is 20 chunks for colossal kinds, 16
                // for other bosses and 10 for the rest.
                EntityType<Creature> type = EntityType.Builder.<Creature>of(
                                NativeRoster.has(kind.id()) ? NativeCreature::new
                                        : kind.has(me.welbevik.unbound.creature.Ability.COLOSSAL)
                                        ? (kind.isBoss() ? DevourerHead::new : DevourerLink::new)
                                        : kind.has(me.welbevik.unbound.creature.Ability.SENTRY) ? WatchRing::new
                                        : kind.isBoss() ? BossCreature::new
                                        : kind.hostile() ? HostileCreature::new : Creature::new,
                                kind.category())
                        .sized(kind.width(), kind.height())
                        .clientTrackingRange(kind.has(me.welbevik.unbound.creature.Ability.COLOSSAL)
                                ? 20 : kind.isBoss() ? 16 : 10).build(key);
                // The entry is added only when this factory builds the type, so kindIfAny and
                // kindOf find nothing for a type until then.
                KINDS.put(type, kind);
                return type;
            }));
        }
    }

    /**
     * Returns null for a kind that is not in CreatureRoster.ALL.
     */
    public static Supplier<EntityType<Creature>> creature(CreatureKind kind) {
        return CREATURES.get(kind);
    }

    /**
     * Returns the live map itself, not a copy, so callers can change the registry table.
     */
    public static Map<CreatureKind, Supplier<EntityType<Creature>>> creatures() {
        return CREATURES;
    }

    /** Тип существа по id вида или null. */
    public static EntityType<Creature> creature(String id) {
        // A linear scan by kind id. A match calls the supplier, which builds or fetches the type.
        for (var entry : CREATURES.entrySet())
            if (entry.getKey().id().equals(id)) return entry.getValue().get();
        return null;
    }

    /** Вид, если тип — существо, иначе null. */
    public static @org.jspecify.annotations.Nullable CreatureKind kindIfAny(EntityType<?> type) {
        return KINDS.get(type);
    }

    /** Вид существа; для прочих типов — исключение. */
    public static CreatureKind kindOf(EntityType<?> type) {
        CreatureKind kind = KINDS.get(type);
        // Types that are not creatures, or whose factory has not run yet, end up here.
        if (kind == null) throw new IllegalArgumentException("not a creature: " + type);
        return kind;
    }
}
