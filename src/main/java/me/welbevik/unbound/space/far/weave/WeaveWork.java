/*
 * Applies player actions to the Weave; the only action so far is darning a weak scar in the
 * Scarfield. darn checks, in order, the place, the scar index, the weak and undarned state, a
 * 120-tick cooldown, the distance from the player's eye, the scar's open timing and whether the
 * player is looking at an end. Only after every check passes does it record the time, grant the
 * per-scar and general keys, give scar thread and play sounds and particles. The cooldown times
 * live in a weak-keyed map shared across calls, which forget clears for one player.
 */
package me.welbevik.unbound.space.far.weave;

import com.google.common.collect.MapMaker;

import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Player actions that change the Weave. */
public final class WeaveWork {

    /** Progress key granted for darning any scar. */
    public static final String DARN = "underweave/scarfield/darn";

    /** Scar thread given for each darned scar. */
    public static final int DARN_REWARD = 2;
    /**
     * Largest allowed distance, in blocks, from the player's eye to the scar as measured by
     * scar.distance.
     */
    private static final double DARN_REACH = 220;

    /** Game time of each player's last darn, for the cooldown. */
    private static final Map<ServerPlayer, long[]> LAST = new MapMaker().weakKeys().makeMap();

    private WeaveWork() {
    }

    /** Per-scar progress key. */
    public static String darned(int index) {
        // Index 3 gives "underweave/scarfield/darn/3"; WeaveScan reads the same key to tell a
        // mended scar from a weak one.
        return "underweave/scarfield/darn/" + index;
    }

    static void work(ServerPlayer player, String id, int scar) {
        // Any other action id is ignored.
        if (id.equals("darn")) darn(player, scar);
    }

    /**
     * Darns a weak scar in the Scarfield. The player must be within reach, looking at one of the scar's ends,
     * and the scar must be closed and not about to open.
     */
    private static void darn(ServerPlayer player, int index) {
        // Returns unless the player's level is a ServerLevel.
        if (!(player.level() instanceof ServerLevel level)) return;
        FarPlace place = FarPlaces.at(level, player.position());
        if (place != WeavePlaces.SCARFIELD) return;
        WeaveField field = WeaveField.of(place);
        // An out-of-range scar index is ignored without a notice.
        if (index < 0 || index >= field.scars().size()) return;
        WeaveField.Scar scar = field.scars().get(index);
        long then = level.getGameTime();
        // The one-element array lets the stored time be updated in place; the start value of -1000
        // keeps the first darn clear of the cooldown at any game time of 0 or more.
        long[] last = LAST.computeIfAbsent(player, p -> new long[]{-1000});
        // The cooldown is 120 ticks: with a last darn at 5000, a try at 5100 gives 100 and is
        // refused.
        if (!scar.weak || ProgressManager.of(player).has(darned(index)) || then - last[0] < 120) return;
        Vec3 eye = player.getEyePosition();
        // The one-element array is an extra output of scar.distance that this code does not read.
        if (scar.distance(eye, new double[1]) > DARN_REACH) return;
        // Refused while the scar is open or due to open within 40 ticks; this is the only refusal
        // that sends the player a notice.
        if (scar.open(then) > 0 || scar.untilOpen(then) < 40) {
            Notice.send(player, Notice.Kind.DENY, WeaveHazards.text("darn_open"));
            return;
        }
        Vec3 look = player.getViewVector(1.0f);
        boolean faced = false;
        for (Vec3 end : new Vec3[]{scar.from, scar.to})
            faced |= end.subtract(eye).normalize().dot(look) > Math.cos(Math.toRadians(14));
        if (!faced) return;
        // The cooldown starts only on a successful darn, so failed attempts never delay the next
        // try.
        last[0] = then;
        ProgressManager.grant(player, darned(index));
        ProgressManager.grant(player, DARN);
        // Players with infinite materials get the progress but no thread.
        if (!player.hasInfiniteMaterials())
            player.getInventory().placeItemBackInInventory(new ItemStack(ModWeave.SCAR_THREAD.get(), DARN_REWARD), Prediction.SERVER_ONLY);
        Vec3 at = scar.fistulaPoint();
        level.playSound(null, eye.x, eye.y, eye.z, ModSounds.of("act.weave.darn"), SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, eye.x, eye.y, eye.z, ModSounds.layer(SoundEvents.WOOL_PLACE), SoundSource.PLAYERS, 1.4f, 0.5f);
        // silk particles along the length of the scar
        int knots = (int) Math.min(80, scar.length() / 6);
        for (int i = 0; i <= knots; i++) {
            // Each point is lifted along the scar's up vector by 0.9 of its radius, and the
            // particles go to the darning player only.
            Vec3 point = scar.at(i / (double) knots).add(scar.up().scale(scar.radius * 0.9));
            level.sendParticles(player, new BossParticle(BossParticle.Kind.SILK, 0xFFE8F0, 1.6f), true, false,
                    point.x, point.y, point.z, 2, 0.6, 0.4, 0.6, 0.02);
        }
        level.sendParticles(player, new BossParticle(BossParticle.Kind.GLEAM, 0xF0A0B8, 2.0f), true, false,
                at.x, at.y, at.z, 24, 2, 1, 2, 0.05);
        Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("darned", DARN_REWARD));
    }

    /** Drops a player's darn cooldown. */
    public static void forget(ServerPlayer player) {
        // With the entry gone, the next darn creates a fresh entry at -1000, so no cooldown
        // applies.
        LAST.remove(player);
    }
}
