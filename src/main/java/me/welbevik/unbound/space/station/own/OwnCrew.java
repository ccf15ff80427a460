package me.welbevik.unbound.space.station.own;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.emitter.EmitterRules;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.StationLayout;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Crew of a player's own stations: recruiting natives, the bonuses they give,
 * placing them aboard as entities, and the crew console with its lens output.
 */
public final class OwnCrew {
    private OwnCrew() {}

    /// Lens output: one lens per interval, at most LENS_CAP per collection.
    private static final int LENS_TICKS = 20 * 60 * 20; // a minecraft day
    private static final int LENS_CAP = 4;

    /** Power bonus of the geodynamo module. */
    public static final float GEODYNAMO = 0.30F;

    /**
     * When the station has no "crew" entry, the tag returned is not stored in works. Writes must
     * be put back, as recruit does.
     */
    private static CompoundTag tag(OwnStations saved, String station) {
        return saved.works(station).getCompoundOrEmpty("crew");
    }

    /** Who serves on [station], in order of joining. */
    public static List<String> of(OwnStations saved, String station) {
        CompoundTag tag = tag(saved, station);
        List<String> mine = new ArrayList<>(tag.keySet());
        // Ordered by the game time stored at joining. A member without a long value sorts as 0,
        // ahead of the rest.
        mine.sort(Comparator.comparingLong(id -> tag.getLongOr(id, 0L)));
        return mine;
    }

    public static boolean has(OwnStations saved, OwnStation station, String native_) {
        // Membership counts only while the station still carries the crew module.
        return station.has("crew") && tag(saved, station.id()).contains(native_);
    }

    /**
     * The power multiplier of [station] from its modules, crew and gifts.
     */
    public static float power(OwnStations saved, OwnStation station) {
        // Bonuses add to 1.0. Example: light catcher at Mercury with a mercurian aboard gives 1 +
        // 0.25 × 2 × 1.5 = 1.75. Adding geodynamo and level 3 gives 2.30.
        float value = 1.0F;
        if (station.has("light_catcher")) {
            // Doubled near the sun.
            int value_ = (station.body().equals("mercury") || station.body().equals("venus")) ? 2 : 1;
            value += 0.25F * value_
                * (has(saved, station, "mercurian") ? 1.5F : 1.0F);
        }
        if (has(saved, station, "jovian")) value += station.body().equals("jupiter") ? 0.20F : 0.10F;

        if (gifted(saved, station, "jovian")) value += 0.15F;

        if (station.has("geodynamo")) value += GEODYNAMO;
        if (station.level() >= 3) value += 0.25F;
        return value;
    }

    /** Gifts that are recorded on a station once the player has earned them. */
    private static final List<String> GIFTS = List.of("lunarian", "martian", "saturnian", "jovian", "neptunian");

    /**
     * Has [gift] been recorded aboard [station]?
     */
    public static boolean gifted(OwnStations saved, OwnStation station, String gift) {
        return saved.works(station.id()).getCompoundOrEmpty("gifts").contains(gift);
    }

    /**
     * Records on [station] every gift [player] has earned that it doesn't
     * hold yet. Writes only when something changed.
     */
    static void remember(ServerPlayer player, OwnStations saved, OwnStation station) {
        CompoundTag whatever = saved.works(station.id());
        CompoundTag gifts = whatever.getCompoundOrEmpty("gifts");
        boolean changed = false;
        for (String gift : GIFTS) {
            // Gifts are only ever added here, never removed.
            if (!gifts.contains(gift) && ProgressManager.of(player).has("gift/" + gift)) {
                gifts.putBoolean(gift, true); changed = true;
            }
        }
        // Put back because a missing "gifts" entry yields a tag not stored in works.
        if (changed) { whatever.put("gifts", gifts); saved.touched(); }
    }

    private static net.minecraft.network.chat.Component text(String key, Object... arguments) {
        return net.minecraft.network.chat.Component.translatable("station.unbound.own." + key, arguments);
    }

    private static net.minecraft.network.chat.Component people(String native_) {
        return net.minecraft.network.chat.Component.translatable("native.unbound." + native_ + ".people");
    }

    private static net.minecraft.network.chat.Component job(String native_) {
        return net.minecraft.network.chat.Component.translatable("native.unbound." + native_ + ".job."
            + EmitterRules.crewJob(native_));
    }

    // Recruitment -------------------------------------------------------------

    /** Recruits [creature] onto the first of the player's built stations with
     * free crew quarters, using up [stack] outside creative mode. */
    public static void recruit(ServerPlayer player, NativeCreature creature, ItemStack stack) {
        String native_ = BuiltInRegistries.ENTITY_TYPE.getKey(creature.getType()).getPath();
        if (EmitterRules.crewJob(native_) == null) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY, text("crew_not_this"));
            return;
        }
        // Creative players skip the trust requirement.
        if (!ProgressManager.of(player).has("trust/" + native_ + "/3") && !player.getAbilities().instabuild) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY, text("crew_stranger",
                people(native_)));
            return;
        }

        OwnStations saved = OwnStations.of(player.level().getServer());
        OwnStation host = null;
        // The loop runs over every built station even after a host is found. A native already
        // serving anywhere for this player is refused.
        for (OwnStation station : saved.all()) {
            if (!station.owner().equals(player.getUUID()) || !station.built()) continue;
            if (tag(saved, station.id()).contains(native_)) {
                me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY, text("crew_already",
                    job(native_)));
                return;
            }
            // Only a station with crew quarters and room left in its tier qualifies.
            if (host == null && station.has("crew")
                && of(saved, station.id()).size() < EmitterRules.tier(station.level()).crew()) host = station;
        }
        if (host == null) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DENY, text("crew_no_quarters"));
            return;
        }

        CompoundTag tag = saved.works(host.id());
        CompoundTag mine = tag.getCompoundOrEmpty("crew");
        // The join time decides crew order, and so the member's spot. It is also where
        // glassbreather lens counting starts.
        mine.putLong(native_, player.level().getGameTime());
        tag.put("crew", mine);
        saved.touched();
        // The item is used up only after the native has been recorded.
        if (!player.getAbilities().instabuild) stack.shrink(1);

        Station station = Stations.byId(host.id());
        me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DONE, text("crew_joined", job(native_),
            station == null ? Component.literal(host.id()) : station.name()));
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.station.recruit"),
            net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.3F);
        ProgressManager.grant(player, "own_station/crew");
        ProgressManager.grant(player, "own_station/crew/" + native_);
    }

    // Taking up residence -------------------------------------------------------

    /**
     * Places the crew of [station] aboard as entities: each member is spawned
     * at its spot if missing, and brought back to it if it strayed from the
     * station. Spawned members carry the station's mark so they are found again.
     */
    static void settle(ServerLevel level, OwnStations saved, OwnStation station) {
        List<String> crew = station.has("crew") ? of(saved, station.id()) : List.of();
        Station data = crew.isEmpty() ? null : Stations.byId(station.id());
        StationLayout layout = data == null ? null : data.layout();
        // Nothing is placed without crew, station data, or a "crew" spot in the layout.
        if (layout == null || !layout.spots().containsKey("crew")) return;
        Vec3 quarters = data.toWorld(layout.spot("crew"));

        // Search area around the quarters, with margin beyond the station.
        var zone = new AABB(quarters, quarters)
            .inflate(data.radius() + 64.0, data.height() + 64.0, data.radius() + 64.0);
        List<NativeCreature> present = level.getEntitiesOfClass(NativeCreature.class, zone,
            creature -> creature.entityTags().contains(mark(station.id())));

        // Member i takes spot "crew_i" in join order. A member whose spot the layout lacks is
        // neither moved nor spawned.
        for (int index = 0; index < crew.size(); index++) {
            String native_ = crew.get(index);
            String job = EmitterRules.crewJob(native_);
            if (job == null || !layout.spots().containsKey("crew_" + index)) continue;
            Vec3 position = data.toWorld(layout.spot("crew_" + index));

            boolean seen = false;
            // Every marked creature of this type is checked, so duplicates are all brought back
            // and none is spawned.
            for (NativeCreature creature : present) {
                if (!BuiltInRegistries.ENTITY_TYPE.getKey(creature.getType()).getPath().equals(native_)) continue;
                seen = true;
                // Strayed means more than radius + 6 from the centre in 3D distance, or more than
                // height + 6 above or below it.
                if (creature.position().distanceToSqr(data.center()) > (data.radius() + 6.0) * (data.radius() + 6.0)
                    || Math.abs(creature.getY() - data.center().y) > data.height() + 6.0) {
                    creature.teleportTo(position.x, position.y, position.z); // strayed from the station
                }
            }
            if (seen) continue;

            CompoundTag tag = new CompoundTag();
            tag.putString("id", ModCommon.id(native_).toString());
            tag.putString("job", job);
            Entity creature = EntityType.loadEntityRecursive(tag, level,
                new EntitySpawnRequest(EntitySpawnReason.STRUCTURE, true), created -> created);
            if (creature == null) { ModCommon.LOGGER.warn("Crew of {}: no such native {}", station.id(), native_); continue; }
            creature.snapTo(position.x, position.y, position.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
            // The mark is added before the entity enters the level, so the next settle finds it
            // through the tag filter.
            creature.addTag(mark(station.id()));
            level.addFreshEntity(creature);
        }
    }

    private static String mark(String station) { return "unbound_crew_" + station; }

    // The console --------------------------------------------------------------

    /** Lists the crew; with [lid] set and a glassbreather aboard, also hands out
     * the lenses made since the last collection. */
    static void use(ServerPlayer player, ServerLevel level, OwnStations saved, OwnStation station, BlockPos pos,
                    boolean lid, long now) {
        List<String> crew = of(saved, station.id());
        // The tier's crew capacity, shown next to the head count.
        int tier = EmitterRules.tier(station.level()).crew();

        if (crew.isEmpty()) {
            me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.HINT, text("crew_empty"));
            return;
        }
        player.sendSystemMessage(text("crew_list", crew.size(), tier));
        for (String native_ : crew) {
            player.sendSystemMessage(text("crew_member", job(native_), people(native_), text("gift." + native_)));
        }

        if (lid && crew.contains("glassbreather")) {
            CompoundTag tag = saved.works(station.id());
            // Until the first collection, counting starts at the glassbreather's join time. If
            // that is absent it is [now], so nothing is made.
            long returns = tag(saved, station.id()).getLongOr("glassbreather", now);
            // Whole intervals of 24000 ticks, at most LENS_CAP. Example: 100000 ticks gives 4, and
            // 200000 also gives 4. Time beyond the cap and any partial interval are not carried
            // over, since lens_at becomes [now].
            int made = (int) Math.min(LENS_CAP, (now - tag.getLongOr("lens_at", returns)) / LENS_TICKS);
            // Nothing is written when less than one interval has passed, so time keeps
            // accumulating.
            if (made > 0) {
                tag.putLong("lens_at", now);
                saved.touched();
                OwnWorks.give(player, new ItemStack(ModOrbital.GOODS.get("pallasite_lens").get(), made));
                me.welbevik.unbound.notice.Notice.send(player, me.welbevik.unbound.notice.Notice.Kind.DONE,
                    text("crew_lens", made));
            }
        }
        level.playSound(null, pos, ModSounds.of("act.station.console"),
            net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.2F);
    }

    /** How many serve on [station]. */
    static int count(OwnStations saved, OwnStation station) { return of(saved, station.id()).size(); }

    /**
     * Whether [body] is near the sun: Mercury or Venus.
     */
    public static boolean sunward(SpaceMap.@Nullable Body body) {
        // A null body is never sunward. power() checks the same two bodies by the station's body
        // id.
        return body != null && (body.id().equals("mercury") || body.id().equals("venus"));
    }
}
