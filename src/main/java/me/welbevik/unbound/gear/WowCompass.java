/*
 * Tunes a compass item toward a target. The tune method first sets the cooldown, then checks for
 * jamming and the Stardust balance. It then asks nearest for a target, charges, and writes a
 * lodestone tracker plus an absolute expiry tick into the stack's custom data, and finally sends
 * the target to the player's client. nearest builds candidates per dimension: fixed anomaly
 * points, plus timed visitor and wormhole entries in the solar system, or a single structure
 * search result elsewhere. It keeps the closest candidate more than 2 blocks away. expire and
 * until both read the same UNTIL key; expire strips the tracker once the level's game time reaches
 * that tick.
 */
package me.welbevik.unbound.gear;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.perk.MagneticPerk;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.anomaly.DarkCloud;
import me.welbevik.unbound.space.anomaly.Passes;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.anomaly.Wormhole;
import me.welbevik.unbound.space.depths.DepthsPlaces;
import me.welbevik.unbound.space.realm.RealmSpaces;
import me.welbevik.unbound.space.rift.RiftSites;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Wow Compass logic: points toward the nearest anomaly of the current dimension, or the
 * nearest terrain niche structure elsewhere.
 *
 * <p>Tuning scans for the nearest target, pays Stardust (free in creative), stores the target as a
 * lodestone tracker on the compass item with an expiry tick in custom data, and sends the target
 * to the client. A nearby wearer of the magnetic perk jams the compass; jamming costs nothing.
 */
public final class WowCompass {
    private WowCompass() {}

    /** Custom-data key: absolute game tick the tune expires. */
    public static final String UNTIL = "unbound:wow_until";

    /** Cooldown between tunes, in ticks. */
    private static final int REST = 60;

    /** Terrain niche structures searched outside the space dimensions. */
    private static final List<String> NICHES = List.of(
            "moon_monolith", "ceres_occator_lights", "europa_sleeping_ark", "io_loki_bell",
            "titan_kraken_beacon", "enceladus_tiger_organ", "miranda_inverness_chevron",
            "triton_anchor_chain", "pluto_edge_ring");

    /** @param at where the needle points · @param name translation key of the target · @param kind 0 anomaly / 1 terrain. */
    public record Target(Vec3 at, String name, int kind) {}

    public static InteractionResult tune(ServerPlayer player, ItemStack stack, Params p) {
        ServerLevel level = player.level();
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        // The cooldown is applied before the jam, cost and target checks, so a jammed,
        // unaffordable or silent attempt still waits out the 60-tick rest.
        player.getCooldowns().addCooldown(stack, REST);

        // Jam: any magnetic-perk wearer within range blocks the tune.
        double jamR = p.number("jam", 8.0);
        // Compares squared distances; with the default jam of 8 blocks, a magnetic wearer within
        // 64 squared blocks of the caster stops the tune before any Stardust is counted.
        for (ServerPlayer q : level.players()) {
            if (q.distanceToSqr(player) <= jamR * jamR && MagneticPerk.worn(q)) {
                Notice.send(player, Notice.Kind.WARN,
                        Component.translatable("message.unbound.wow_compass.jammed")
                                .withStyle(ChatFormatting.RED));
                GearFx.sound(level, player.position(), ModSounds.of("act.wow.jammed"), 0.7F, 0.5F);
                return InteractionResult.FAIL; // jamming levies no charge
            }
        }

        // A negative cost is clamped to 0. Creative players (instabuild) skip both this balance
        // check and the take call further down.
        int cost = Math.max(0, p.whole("cost", 1));
        if (!player.getAbilities().instabuild && count(player) < cost) {
            Notice.send(player, Notice.Kind.DENY,
                    Component.translatable("message.unbound.wow_compass.dust", cost)
                            .withStyle(ChatFormatting.GOLD));
            return InteractionResult.FAIL;
        }

        // Reach is in chunks and floored at 2; only the structure search in non-space dimensions
        // uses it.
        Target t = nearest(level, player.position(), Math.max(2, p.whole("reach", 12)));
        // No target means no charge and a SUCCESS result, but the cooldown set above still stands.
        if (t == null) {
            Notice.send(player, Notice.Kind.DENY,
                    Component.translatable("message.unbound.wow_compass.silent")
                            .withStyle(ChatFormatting.GRAY)); // nothing found: nothing spent
            GearFx.sound(level, player.position(), ModSounds.of("act.wow.silent"), 0.5F, 0.5F);
            return InteractionResult.SUCCESS;
        }

        if (!player.getAbilities().instabuild) {
            take(player, cost);
        }
        // Hold is at least 200 ticks; with the default 12000 and a game time of 5000, the tune
        // expires at tick 17000.
        long until = level.getGameTime() + Math.max(200, p.whole("hold", 12000));
        // The tracked flag is false, so the vanilla compass keeps pointing at this position
        // without looking for a lodestone block there.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                Optional.of(GlobalPos.of(level.dimension(), BlockPos.containing(t.at()))), false));
        // The tag is copied, edited and set back, so other custom-data keys survive and the stored
        // component is not changed in place.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putLong(UNTIL, until);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The client receives the position, target kind, expiry tick and name key in one payload.
        Services.NETWORK.sendToPlayer(player, StarGearCuePayload.compass(t.at(), t.kind(), until, t.name()));

        // Effect origin: 0.6 blocks out along the look direction from the eyes, then 0.4 blocks
        // down, roughly at the held item.
        Vec3 hand = player.getEyePosition().add(player.getLookAngle().scale(0.6)).add(0.0, -0.4, 0.0);
        GearFx.burst(level, hand, "spark", 0xF06A50, 0.7F, 8, 0.15, 0.05);
        GearFx.sound(level, player.position(), ModSounds.of("act.wow.tune"), 0.6F, 1.6F);
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.9F, 1.3F);
        Notice.send(player, Notice.Kind.DONE,
                Component.translatable("message.unbound.wow_compass.tuned", Component.translatable(t.name()))
                        .withStyle(ChatFormatting.AQUA));
        return InteractionResult.SUCCESS;
    }

    /** Once the tune has expired, removes the tracker and the expiry key from the stack. */
    public static void expire(ItemStack stack, ServerLevel level) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // Both components must be present; a stack that carries a tracker but no custom data is
        // left alone here.
        if (cd == null || !stack.has(DataComponents.LODESTONE_TRACKER)) {
            return;
        }
        // A missing UNTIL key reads as 0, which is never above the game time, so a tracker without
        // an expiry is removed on the first call.
        if (cd.copyTag().getLongOr(UNTIL, 0L) <= level.getGameTime()) {
            stack.remove(DataComponents.LODESTONE_TRACKER);
            CompoundTag tag = cd.copyTag();
            tag.remove(UNTIL);
            // If UNTIL was the only key, the whole component is dropped rather than left as an
            // empty tag.
            if (tag.isEmpty()) {
                stack.remove(DataComponents.CUSTOM_DATA);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
        }
    }

    /** The item's absolute expiry tick (0 = not tuned). */
    public static long until(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // Returns 0 both when there is no custom data and when the key is absent.
        return cd == null ? 0L : cd.copyTag().getLongOr(UNTIL, 0L);
    }

    /** Nearest anomaly of the current dimension — or, in other dimensions, the nearest niche in reach. */
    public static @Nullable Target nearest(ServerLevel level, Vec3 here, int reachChunks) {
        List<Target> sky = new ArrayList<>();
        ResourceKey<net.minecraft.world.level.Level> dim = level.dimension();
        String k = "anomaly.unbound.";
        // The solar system lists three fixed anomalies. The visitor is added only while a pass is
        // current at Passes.time, and the wormhole only while one is open.
        if (SpaceMap.SOLAR_SYSTEM.equals(dim)) {
            sky.add(new Target(PlanetNine.CENTER, k + "planet_nine.name", 0));
            sky.add(new Target(SpaceMap.SUN.center(), k + "solar_corona.name", 0));
            sky.add(new Target(DarkCloud.CENTER, k + "dark_cloud.name", 0));
            long t = Passes.time(level);
            Passes.Pass visitor = Passes.current(Passes.Kind.VISITOR, t);
            if (visitor != null) {
                sky.add(new Target(Visitor.position(visitor, t), k + "visitor.name", 0));
            }
            Passes.Pass worm = Wormhole.open(level);
            if (worm != null) {
                sky.add(new Target(Wormhole.mouth(worm), k + "wormhole.name", 0));
            }
        } else if (RealmSpaces.INTERRIFT.equals(dim)) {
            sky.add(new Target(RealmSpaces.KNOT, k + "knot.name", 0));
            sky.add(new Target(RealmSpaces.FIRST_NEST, k + "call_of_first.name", 0));
            // Every rift pocket becomes its own candidate, all sharing one name key.
            for (Vec3 seam : RiftSites.POCKETS) {
                sky.add(new Target(seam, k + "drifting_seam.name", 0));
            }
        } else if (RealmSpaces.DEPTHS.equals(dim)) {
            sky.add(new Target(RealmSpaces.CRUCIBLE, k + "heartbeat.name", 0));
            sky.add(new Target(RealmSpaces.LOW_SUN, k + "fifth_echo.name", 0));
            sky.add(new Target(DepthsPlaces.THRESHOLD, k + "heartbeat.name", 0));
        } else {
            // Only dimensions outside the three spaces pay for a structure search, and they yield
            // at most one candidate.
            Target niche = niche(level, here, reachChunks);
            if (niche != null) {
                sky.add(niche);
            }
        }
        Target best = null;
        double bd = Double.MAX_VALUE;
        for (Target tr : sky) {
            double d = tr.at().distanceToSqr(here);
            // 4.0 is 2 blocks squared. The strict less-than means that on equal distances the
            // earlier list entry wins.
            if (d < bd && d > 4.0) { // skip targets within 2 blocks of the caster
                bd = d;
                best = tr;
            }
        }
        return best;
    }

    /** The nearest niche structure within the reach, or null when none is found. */
    private static @Nullable Target niche(ServerLevel level, Vec3 here, int reachChunks) {
        // Niche ids missing from the structure registry are skipped by ifPresent; if none resolve,
        // the search is not run.
        Registry<net.minecraft.world.level.levelgen.structure.Structure> reg =
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        List<Holder<net.minecraft.world.level.levelgen.structure.Structure>> set = new ArrayList<>();
        for (String n : NICHES) {
            reg.get(ResourceKey.create(Registries.STRUCTURE, ModCommon.id(n))).ifPresent(set::add);
        }
        if (set.isEmpty()) {
            return null;
        }
        // The radius is reachChunks chunks around the caster's block; the false argument means
        // already-found structures are not skipped.
        Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> hit =
                level.getChunkSource().getGenerator().findNearestMapStructure(
                        level, HolderSet.direct(set), BlockPos.containing(here), reachChunks, false);
        if (hit == null) {
            return null;
        }
        BlockPos at = hit.getFirst();
        // Y is taken from the caster, so the pointer and the 2-block check in nearest depend only
        // on horizontal offset from the block centre.
        return new Target(new Vec3(at.getX() + 0.5, here.y, at.getZ() + 0.5), "message.unbound.wow_compass.niche", 1);
    }

    private static int count(ServerPlayer player) {
        int n = 0;
        // Sums Stardust across every slot the inventory iterates, so several partial stacks add
        // up.
        for (ItemStack s : player.getInventory()) {
            if (s.is(ModItems.STARDUST.get())) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * tune calls this only after count has shown enough Stardust, so left reaches 0 and the loop
     * stops at the first slot past that.
     */
    private static void take(ServerPlayer player, int count) {
        int left = count;
        for (ItemStack s : player.getInventory()) {
            if (left <= 0) {
                break;
            }
            if (s.is(ModItems.STARDUST.get())) {
                // Example: with a cost of 3 and stacks of 2 then 5, the first stack shrinks by 2
                // and the second by 1.
                int d = Math.min(left, s.getCount());
                s.shrink(d);
                left -= d;
            }
        }
    }
}
