package me.welbevik.unbound.space.stellar;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.network.StarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModStars;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.own.OwnChrono;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The star places' dangers and rewards: the heat the places give off,
 *  the Crab's pulsar beam, close passes to stars, the Cygnus jet, giant
 *  and tide, and the Cygnus well that banks time into the cell. */
public final class StarHazards {

    /** The well's cap, eight hours in ticks, and the held time that
     *  triggers a flush to the cell. */
    public static final long WELL_CAP = 576_000;
    /**
     * When the time held reaches 6000 ticks (5 minutes), it is flushed to the cell.
     */
    private static final long WELL_STEP = 6000;
    /** Stardust paid once every survey strand is in. */
    public static final int SURVEY_DUST = 16;

    private static final class State {
        /**
         * -1 marks that the visit and the given time have not yet been read from the cell.
         */
        long visit = -1;
        /** Time already credited to the cell. */
        long given;
        /** Time in hand, not yet in the cell. */
        long owed;
        boolean noCell;
        float sentGiven = -1;
        /**
         * These sentinels make the first send() always go out, since any gain differs from -99 by
         * more than 0.5.
         */
        float sentGain = -99;
        long told;
        /**
         * Set far in the past so the first well tick asks the cell at once.
         */
        long cellAt = -1_000_000;
    }

    /**
     * The map is keyed by the ServerPlayer object, so a new player object starts with a fresh
     * State, and entries go when the object is no longer referenced.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private StarHazards() {}

    /** The near-field heat of the place at {@code pos}, by the place's own heat rule. */
    public static float heat(StarPlace place, Vec3 pos) {
        // Places not named here give no heat.
        if (place == StarPlaces.PLEIADES || place == StarPlaces.ORION) {
            return PlaceStars.heat(place, pos);
        }
        if (place == StarPlaces.TABBY) {
            return Swarm.heat(place, pos);
        }
        if (place == StarPlaces.CYGNUS) {
            return Math.max(DeepBodies.diskHeat(place.center(), pos), DeepBodies.giantHeat(place.center(), pos));
        }
        return 0;
    }

    public static void arrived(ServerPlayer player, @Nullable StarPlace place) {
        if (place == StarPlaces.CYGNUS) {
            CygnusWork.arrived(player);
            // A new visit, a fresh read of the cell's well.
            State state = STATES.computeIfAbsent(player, ignored -> new State());
            // The flush comes before the reset so time held from the last visit is credited
            // against that visit's tick.
            flush(player, state);
            // Setting visit to 0 or more also skips the cell restore on the first well tick.
            state.visit = player.level().getServer().overworld().getGameTime();
            state.given = 0;
            state.owed = 0;
        }
    }

    public static void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ridden, StarPlace place) {
        // Nothing happens while the hull is jumping.
        if (ridden != null && ridden.jumping()) {
            return;
        }
        long tick = level.getGameTime();
        Vec3 pos = player.position();
        if (place == StarPlaces.CRAB) {
            crab(level, player, ridden, place, pos, tick);
        } else if (place == StarPlaces.CYGNUS) {
            cygnus(level, player, ridden, place, pos, tick);
        } else if (place == StarPlaces.PLEIADES || place == StarPlaces.ORION) {
            // Too close to a star's surface burns.
            PlaceStars star = PlaceStars.nearest(place, pos);
            if (star != null && star.gap(place, pos) < PlaceStars.BURN) {
                harm(level, player, ridden, 6, 6);
                Notice.send(
                    player,
                    Notice.Kind.WARN,
                    StarDrive.message("star_close", Component.translatable("space.unbound.star." + star.id()))
                );
            }
        } else if (place == StarPlaces.HELIX) {
            // Carrying the white dwarf crystal at the helix grants its progress.
            if (tick % 40 == 0 && !ProgressManager.of(player).has(place.visited() + "/crystal")
                    && player.getInventory().contains(new ItemStack(ModStars.WHITE_DWARF_CRYSTAL.get()))) {
                // This runs every 40 ticks and only until granted; the progress check comes first
                // so the inventory is no longer scanned afterwards.
                ProgressManager.grant(player, place.visited() + "/crystal");
            }
        }
        // Away from Cygnus, any held well time is flushed and the cue cleared.
        if (place != StarPlaces.CYGNUS) {
            // This runs every tick away from Cygnus; send() skips unchanged values, so the zero
            // cue goes out only once.
            State state = STATES.get(player);
            if (state != null) {
                flush(player, state);
                send(player, state, 0);
            }
        }
    }

    private static void crab(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ridden, StarPlace place,
                             Vec3 pos, long tick) {
        // The pulsar's beam.
        Vec3 center = place.center();
        float hit = DeepBodies.beamHit(center, pos, tick, 10);
        if (hit > 0) {
            // The beam's hit scales both amounts: a hit of 0.5 deals 3.5 to the hull or 3 to the
            // body.
            harm(level, player, ridden, 7 * hit, 6 * hit);
            Notice.send(player, Notice.Kind.WARN, StarDrive.message("beam"));
            level.playSound(
                null,
                player.blockPosition(),
                ModSounds.of("act.stellar.pulsar.hit"),
                SoundSource.PLAYERS,
                1.2f,
                1.8f
            );
        }
        // Reaching the pulsar pays once per player.
        if (pos.distanceTo(center) < 64
                && !ProgressManager.of(player).has(place.visited() + "/pulsar")
                && ProgressManager.grant(player, place.visited() + "/pulsar")) {
            // The reward is gated on grant() returning true, so it is paid once.
            player.sendSystemMessage(StarDrive.message("pulsar_reached"));
            player.getInventory().placeItemBackInInventory(
                new ItemStack(ModItems.STARDUST.get(), 8),
                Prediction.SERVER_ONLY
            );
            level.playSound(
                null,
                player.blockPosition(),
                ModSounds.of("act.stellar.pulsar.reached"),
                SoundSource.PLAYERS,
                1.5f,
                1.4f
            );
        }
    }

    /** Records a survey strand; once all strands are in, pays out. */
    static void survey(ServerPlayer player, StarPlace place, int strand) {
        if (!ProgressManager.grant(player, place.visited() + "/survey/" + strand)) {
            // If grant() returns false, nothing is announced, so a strand already recorded does
            // nothing on repeat.
            return;
        }
        int done = 0;
        // All strands are recounted each time, so strands may come in any order.
        for (int i = 0; i < DeepBodies.surveys(); i++) {
            done += ProgressManager.of(player).has(place.visited() + "/survey/" + i) ? 1 : 0;
        }
        player.sendSystemMessage(StarDrive.message("survey", done, DeepBodies.surveys()));
        player.level().playSound(
            null,
            player.blockPosition(),
            ModSounds.of("act.stellar.survey"),
            SoundSource.PLAYERS,
            1.0f,
            1.5f
        );
        // The "/survey" key makes the payout one-time even if more strands arrive later.
        if (done >= DeepBodies.surveys() && ProgressManager.grant(player, place.visited() + "/survey")) {
            player.getInventory().placeItemBackInInventory(
                new ItemStack(ModItems.STARDUST.get(), SURVEY_DUST),
                Prediction.SERVER_ONLY
            );
            player.getInventory().placeItemBackInInventory(
                new ItemStack(ModStars.NEUTRON_DUST.get(), 6),
                Prediction.SERVER_ONLY
            );
            player.sendSystemMessage(StarDrive.message("survey_done", SURVEY_DUST));
        }
    }

    private static void cygnus(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ridden, StarPlace place,
                               Vec3 pos, long tick) {
        Vec3 center = place.center();
        CygnusWork.tick(level, player, ridden, place, pos, tick);
        // While safe, none of the hazards or the well apply.
        if (CygnusWork.safe(player, tick)) {
            // This return also skips the flush and the cue for this tick; held time stays in hand.
            return;
        }
        if (DeepBodies.inJet(center, pos)) {
            harm(level, player, ridden, 9, 8);
            Notice.send(player, Notice.Kind.WARN, StarDrive.message("hole_jet"));
        }
        if (DeepBodies.giantGap(center, pos) < 60) {
            harm(level, player, ridden, 6, 6);
            Notice.send(player, Notice.Kind.WARN, StarDrive.message("giant_close"));
        }
        // The tide: the hull is hit every tick, the player on foot once a second.
        double tide = DeepBodies.tide(center, pos);
        if (tide > 0) {
            // The tide amount runs from 0.15 to 1.0; a tide of 0.5 gives 0.575.
            float amount = (float) (0.15 + 0.85 * tide);
            harm(level, player, ridden, amount, tick % 20 == 0 ? amount : 0);
        }
        // The well: time gained here is held and banked into the cell, up to the cap.
        State state = STATES.computeIfAbsent(player, ignored -> new State());
        double gain = DeepBodies.wellGain(center, pos);
        if (gain > 0) {
            CygnusWork.step(player, "well");
            if (state.visit < 0) {
                // This path is reached when the well is hit with no arrival read yet; the saved
                // visit is clamped to 0 or more.
                long[] saved = OwnChrono.restore(level.getServer(), player);
                state.visit = Math.max(0, saved[0]);
                state.given = saved[1];
            }
            // The cell is asked only every 20 s.
            if (tick - state.cellAt > 400) {
                state.cellAt = tick;
                state.noCell = !OwnChrono.has(level.getServer(), player);
            }
            if (!state.noCell && state.given + state.owed < WELL_CAP) {
                // Each tick adds 10 ticks per unit of gain, trimmed to the room left under
                // WELL_CAP; a gain of 2.5 adds 25.
                state.owed += Math.min(WELL_CAP - state.given - state.owed, Math.round(10 * gain));
            }
            if (state.owed >= WELL_STEP) {
                flush(player, state);
            }
            // The notice repeats at most every 30 s.
            if (tick - state.told > 600) {
                state.told = tick;
                Notice.send(
                    player,
                    state.noCell ? Notice.Kind.WARN : Notice.Kind.DONE,
                    StarDrive.message(state.noCell ? "well_no_cell" : "well_in", Math.round(gain))
                );
            }
        } else {
            // Leaving the well's reach flushes the held time at once.
            flush(player, state);
        }
        send(player, state, (float) gain);
    }

    private static void harm(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ridden,
                             float hull, float body) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        if (ridden != null) {
            // Hull damage counts only when this player is the pilot, so passengers cause none;
            // body damage applies only on foot.
            if (ridden.pilot() == player) {
                ShipUpkeep.damage(level, ridden, hull);
            }
        } else if (body > 0) {
            player.hurtServer(level, level.damageSources().magic(), body);
        }
    }

    private static void flush(ServerPlayer player, State state) {
        if (state.owed <= 0) {
            return;
        }
        long owed = state.owed;
        // Owed time is cleared before the credit, so a refused credit does not keep it.
        state.owed = 0;
        long added = OwnChrono.credit(player, owed, Math.max(0, state.visit));
        if (added < 0) {
            // A negative credit means there is no cell to take the time.
            state.noCell = true;
            return;
        }
        state.noCell = false;
        long before = state.given;
        state.given += added;
        // Each full hour banked is announced once.
        if (state.given / 72_000 > before / 72_000) {
            player.sendSystemMessage(StarDrive.message("well_hour", state.given / 72_000, 8L));
        }
        if (state.given >= 72_000 && !ProgressManager.of(player).has(StarPlaces.CYGNUS.visited() + "/banked")) {
            ProgressManager.grant(player, StarPlaces.CYGNUS.visited() + "/banked");
        }
        if (state.given >= WELL_CAP) {
            // Once at the cap, this message repeats on every flush that credits time.
            player.sendSystemMessage(StarDrive.message("well_full", 8L));
        }
    }

    private static void send(ServerPlayer player, State state, float gain) {
        // The cue shows time held as well as time given.
        float given = state.given + state.owed;
        // A negative gain tells the client the well is running with no cell to take it.
        float shown = state.noCell && gain > 0 ? -gain : gain;
        // A new cue is sent only when the total moves 1200 ticks (1 minute), the gain moves more
        // than 0.5, or the gain starts or stops being 0.
        if (Math.abs(given - state.sentGiven) < 1200
            && ((shown == state.sentGain) || Math.abs(shown - state.sentGain) <= 0.5f)
            && (shown == 0) == (state.sentGain == 0)) {
            return;
        }
        state.sentGiven = given;
        state.sentGain = shown;
        Services.NETWORK.sendToPlayer(player, new StarCuePayload(4, StarPlaces.CYGNUS.id(), given, shown));
    }
}
