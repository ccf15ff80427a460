package me.welbevik.unbound.life;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mixin.ServerGamePacketListenerAccessor;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.belt.DriftRock;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Zero-gravity rules for players in space: weightlessness, the Star Gear suit modules
 * (MMU, magnetic boots, tether) and the per-tick server duties that go with them.
 */
public final class ZeroG {

    /** Gravity at or below this factor counts as free fall. */
    public static final float WEIGHTLESS = 0.15f;

    /**
     * Blocks carrying this tag are the only ones the magnetic boots grip (see clamped).
     */
    public static final TagKey<Block> MAGNETIC = TagKey.create(Registries.BLOCK, ModCommon.id("magnetic"));

    private static final int MMU_DRAIN = 1;
    /** Blocks below the feet searched for a magnetic block (see {@link #clamped}). */
    private static final double REACH = 1.25;
    /** Ticks of a hull's travel that the magnetic boots still follow behind it (see {@link #clampedToBody}). */
    private static final double LAG = 8.0;

    private ZeroG() {}

    // ---- predicates -----------------------------------------------------

    /**
     * Whether {@code entity} is in free fall: in the space dimension, not a passenger, and
     * under gravity at or below {@link #WEIGHTLESS}.
     */
    public static boolean weightless(Entity entity) {
        Level level = entity.level();
        return SpaceMap.isSpace(level)
                && !entity.isPassenger()
                && Gravity.factor(level, entity.position()) <= WEIGHTLESS;
    }

    /** Whether {@code e} wears the Star Gear with {@code module} installed in the torso piece. */
    private static boolean fitted(LivingEntity e, SuitModule module) {
        // Only the torso piece is checked for modules.
        return Suit.worn(e) && Suit.count(Suit.torso(e), module) > 0;
    }

    /** Whether {@code e} wears the Star Gear with an MMU installed <em>and</em> charge left. */
    public static boolean mmu(LivingEntity e) {
        if (!fitted(e, SuitModule.MMU)) return false;
        return Suit.charge(Suit.torso(e)) > 0;
    }

    /** Whether {@code e} wears the Star Gear with {@linkplain SuitModule#MAG_BOOTS magnetic boots} installed. */
    public static boolean magBoots(LivingEntity e) {
        return fitted(e, SuitModule.MAG_BOOTS);
    }

    /** Whether {@code e} wears the Star Gear with a {@linkplain SuitModule#TETHER tether} installed. */
    public static boolean tether(LivingEntity e) {
        return fitted(e, SuitModule.TETHER);
    }

    /** Whether {@code state} is in the {@link #MAGNETIC} block tag. */
    public static boolean magnetic(BlockState state) {
        return state.is(MAGNETIC);
    }

    /**
     * Whether a non-flying player in space with magnetic boots stands on or just above a
     * {@linkplain #magnetic magnetic} block.
     */
    public static boolean clamped(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        // Flying players never clamp, even with boots fitted over a magnetic block.
        if (!(SpaceMap.isSpace(entity.level())) || player.getAbilities().flying || !magBoots(player)) return false;
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        // The 0.05 drop puts a player standing exactly on a block surface into the block below,
        // not the air block at their feet.
        BlockPos feet = BlockPos.containing(entity.getX(), box.minY - 0.05, entity.getZ());
        // i is an int, so with REACH 1.25 this checks i = 0 and 1: the feet block and the one
        // under it.
        for (int i = 0; i <= REACH; i++) {
            if (magnetic(level.getBlockState(feet.below(i)))) return true;
        }
        return false;
    }

    // ---- the tick -------------------------------------------------------

    /**
     * Per-tick server duties: the tether, fall-distance capping in space, MMU thrust drain and
     * magnetic boots following a hull.
     */
    public static void serverTick(ServerPlayer player) {
        // Runs before the space check, so seat tracking and release also happen in other
        // dimensions. A hull left in another level is not found there, so the binding is released
        // silently.
        Tethers.tick(player); // runs in every dimension
        if (!SpaceMap.isSpace(player.level())) return;
        drift(player);
        if (!Suit.worn(player)) return;
        ItemStack torso = Suit.torso(player);

        boolean weightless = weightless(player);
        // This tests the module count, not mmu(), because the charge is read and checked just
        // below.
        if (weightless && Suit.count(torso, SuitModule.MMU) > 0 && !player.onGround() && !player.getAbilities().flying) {
            int charge = Suit.charge(torso);
            if (charge > 0) {
                // The MMU drains charge every other tick while airborne and keeps fall damage off.
                if (player.tickCount % 2 == 0) Suit.setCharge(torso, charge - 2);
                calm(player);
            }
        }
        // Magnetic boots carry the walker along with the hull they stand on.
        Entity ship = weightless && Suit.count(torso, SuitModule.MAG_BOOTS) > 0 ? clampedToBody(player) : null;
        if (ship != null) {
            calm(player);
            // The player's own velocity is replaced by the hull's travel each tick.
            player.setDeltaMovement(travel(ship));
        }
    }

    /** Caps the fall distance of a weightless player who is not falling fast. */
    private static void drift(ServerPlayer player) {
        // Falling faster than 0.5 blocks per tick downward keeps the full fall distance. Slower
        // drift is capped at 1.
        if (player.fallDistance > 1 && player.getKnownMovement().y > -0.5 && weightless(player)) {
            player.fallDistance = 1;
        }
    }

    /** Resets the player's fall distance and the connection's above-ground tick counter. */
    public static void calm(ServerPlayer player) {
        player.resetFallDistance();
        ((ServerGamePacketListenerAccessor) player.connection).unbound$setAboveGroundTickCount(0);
    }

    /**
     * The hull within 24 blocks that a player with magnetic boots stands on, allowing for
     * {@link #LAG} ticks of the hull's travel, or null.
     */
    public static @Nullable Entity clampedToBody(Player player) {
        if (!magBoots(player)) return null;
        AABB box = player.getBoundingBox();
        // Only hulls within 24 blocks of the player's box are tested. The first one that passes is
        // returned.
        for (Entity ship : player.level().getEntities(player, box.inflate(24), ZeroG::hull)) {
            Vec3 v = travel(ship);
            // Stretch the hull's box back along its travel so a walker left slightly behind still counts.
            AABB deck = ship.getBoundingBox();
            // Example: a hull moving +0.5 x per tick has its box stretched 4 blocks towards -x.
            AABB trusted = deck.expandTowards(v.scale(-LAG));
            // This is the deck top LAG ticks ago. Example: with v.y = 0.1, landing = maxY - 0.8,
            // lo = maxY - 1.15 and hi = maxY + 0.6.
            double landing = deck.maxY - v.y * LAG;
            double lo = Math.min(deck.maxY, landing) - 0.35;
            double hi = Math.max(deck.maxY, landing) + 0.6;
            // 0.3 blocks of horizontal slack on each side of the stretched box.
            if (box.maxX > trusted.minX - 0.3 && box.minX < trusted.maxX + 0.3
                    && box.maxZ > trusted.minZ - 0.3 && box.minZ < trusted.maxZ + 0.3
                    && box.minY >= lo && box.minY <= hi) {
                return ship;
            }
        }
        return null;
    }

    /**
     * The larger of {@code entity}'s position change since the last tick and its delta
     * movement.
     */
    public static Vec3 travel(Entity entity) {
        // The position change also catches moves that bypass delta movement. Squared lengths are
        // compared, and on a tie the position change wins.
        Vec3 travel = entity.position().subtract(entity.xo, entity.yo, entity.zo);
        Vec3 desired = entity.getDeltaMovement();
        return travel.lengthSqr() >= desired.lengthSqr() ? travel : desired;
    }

    /** What magnetic boots can hold on to: ships and drifting rocks. */
    public static boolean hull(Entity entity) {
        return entity instanceof ShipEntity || entity instanceof DriftRock;
    }

    /** Drops a logging-out player's tether entry. */
    public static void forget(ServerPlayer player) {
        Tethers.forget(player);
    }
}
