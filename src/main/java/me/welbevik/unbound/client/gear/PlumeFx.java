/*
 * Plays lava plume eruptions on the client from cues sent by the server. receive queues each cue
 * together with the tick on which its last column finishes, and tick advances every queued cue by
 * one tick while the game runs. For each column, play then decides from the cue's age whether it
 * shows warning particles, erupts or simmers. Eruptions spawn client-only block and beam entities
 * with negative ids, particles fed through the local packet handler, and sounds only this client
 * hears. The skip mask and the quality settings thin out these effects.
 */
package me.welbevik.unbound.client.gear;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.creature.boss.BossFx;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.network.PlumeCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Lava plumes on the client. The cue says which columns exist, when each erupts and whether it
 * quenches; this class only plays the sights and sounds.
 */
public final class PlumeFx {
    /**
     * Cues being played, oldest first, capped at 32.
     */
    private static final List<Playing> PLAYING = new ArrayList<>();
    /** Client-only entity ids, counted down from -4,000,000 and wrapped at -8,000,000. */
    private static int nextId = -4_000_000;

    /** Bit mask of effect phases to skip. */
    public static int skip;
    /**
     * The flags combine; for example, skip = 5 drops the side cones and all particle bursts.
     */
    private static final int SKIP_CONES = 1;
    private static final int SKIP_GLOW = 2;
    private static final int SKIP_PARTICLES = 4;
    private static final int SKIP_BULK = 8;

    private PlumeFx() {
    }

    /** One received cue, played tick by tick on the client. */
    private static final class Playing {
        final PlumeCuePayload cue;
        final ResourceKey<Level> world;
        /** Tick offset at which the last column finishes. */
        final int end;
        /**
         * Starts at -1 because tick increments before playing, so the first tick plays age 0.
         */
        int age = -1;

        Playing(PlumeCuePayload cue, ResourceKey<Level> world, int end) {
            this.cue = cue;
            this.world = world;
            this.end = end;
        }
    }

    public static void receive(PlumeCuePayload cue) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A quenched column ends on its eruption tick, while others run for stand plus pool ticks
        // after it. For example, when 5, stand 20 and pool 40 give end 65.
        int end = 0;
        for (PlumeCuePayload.Pillar pillar : cue.pillars()) {
            end = Math.max(end, pillar.when() + (pillar.quenched()
                ? 0
                : cue.stand() + cue.pool()));
        }
        // Dropping the oldest cue keeps a flood of cues from growing the list without bound.
        if (PLAYING.size() >= 32) {
            PLAYING.removeFirst();
        }
        PLAYING.add(new Playing(cue, level.dimension(), end));
    }

    public static void tick() {
        if (PLAYING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ClientPacketListener connection = mc.getConnection();
        if (level == null || connection == null) {
            // Without a level or a connection nothing can be shown, so every cue is dropped rather
            // than kept for later.
            PLAYING.clear();
            return;
        }
        // While the game is paused, cues keep their age and resume where they stopped.
        if (mc.isPaused()) {
            return;
        }
        Iterator<Playing> it = PLAYING.iterator();
        while (it.hasNext()) {
            Playing playing = it.next();
            // A cue belongs to the dimension it arrived in, so changing dimension discards it.
            if (!playing.world.equals(level.dimension())) {
                it.remove();
                continue;
            }
            playing.age++;
            play(level, connection, playing.cue, playing.age);
            // The tick at end is played before removal, so a column erupting exactly at end still
            // erupts.
            if (playing.age >= playing.end) {
                it.remove();
            }
        }
    }

    private static void play(ClientLevel level, ClientPacketListener connection, PlumeCuePayload cue, int age) {
        int count = cue.pillars().size();
        for (int i = 0; i < count; i++) {
            PlumeCuePayload.Pillar pillar = cue.pillars().get(i);
            Vec3 at = cue.origin().add(pillar.dx(), pillar.dy(), pillar.dz());
            int when = pillar.when();
            if (age < when) {
                // Before its turn, a column shows warning runes and glints on every second tick.
                if (age % 2 == 0) {
                    burst(connection, at.add(0, 0.08, 0), "rune", cue.color(), 0.8f, 1, 0.2, 0.0);
                    burst(connection, at.add(0, 0.15, 0), "molten_glint", cue.hot(), 0.8f, 1, 0.25, 0.01);
                }
            } else if (age == when) {
                erupt(level, connection, cue, pillar, at, i);
            } else if (!pillar.quenched() && cue.pool() > 0) {
                // Simmering begins once the column has stood. With when 5, stand 20 and pool 40,
                // it fires at ages 25, 35, 45 and 55.
                int simmer = age - when - cue.stand();
                if (simmer >= 0 && simmer < cue.pool() && simmer % 10 == 0) {
                    simmer(connection, cue, at);
                }
            }
        }
    }

    private static void erupt(
        ClientLevel level,
        ClientPacketListener connection,
        PlumeCuePayload cue,
        PlumeCuePayload.Pillar pillar,
        Vec3 at,
        int index
    ) {
        RandomSource random = level.getRandom();
        BlockState basalt = Block.stateById(cue.basalt());
        BlockState fresh = Block.stateById(cue.melt());
        float ragged = pillar.grow();
        float radius = cue.width();
        float top = cue.height() * ragged;
        int stand = cue.stand();
        // One random yaw from 0 to 60 degrees is shared by the trunk, the sheath and the cones of
        // this eruption.
        float aim = random.nextFloat() * 60.0f;

        if (pillar.quenched()) {
            // A quenched pillar only rises as a short basalt stub with steam.
            column(level, at, basalt, radius * 0.9f, 0.7f, aim, stand);
            burst(connection, at.add(0, 0.8, 0), "steam", 0xE8E8E8, 1.0f, 4, 0.3, 0.02);
            sound(level, at, ModSounds.layer(SoundEvents.LAVA_EXTINGUISH), 0.6f, 1.1f + random.nextFloat() * 0.3f);
            return;
        }

        // Basalt sheath first, then the molten column.
        if ((skip & SKIP_BULK) == 0) {
            // The basalt sheath is wider than the molten column, 0.55 times the grow factor tall,
            // and lasts 6 ticks longer.
            column(level, at, basalt, radius * 1.35f, 0.55f * ragged, aim, stand + 6);
        }
        column(level, at, fresh, radius, top, aim, stand);
        // Low quality or the cone flag gives no cones, high quality two, and anything else one.
        int cones = (skip & SKIP_CONES) != 0 || Quality.low() ? 0
            : Quality.high() ? 2 : 1;
        // Smaller side cones leaning out from the trunk.
        for (int c = 0; c < cones; c++) {
            // With one cone, the index parity puts neighbouring columns' cones on opposite sides;
            // with two cones, they sit at aim+70 and aim+250 degrees. spare 0 makes a basalt cone
            // and 1 a molten one.
            int spare = cones == 1 ? index % 2 : c;
            double bearing = Math.toRadians(aim + 70.0 + spare * 180.0);
            Vec3 anchor = at.add(Math.cos(bearing) * radius * 0.85, 0, Math.sin(bearing) * radius * 0.85);
            // Cones reach 30 to 50% of the trunk height and their timing is 3 ticks shorter.
            column(level, anchor, spare == 0 ? basalt : fresh, radius * 0.5f, top * (0.3f + random.nextFloat() * 0.2f), aim + 30.0f, stand - 3);
        }
        // High quality lights every column; otherwise only even-indexed columns get a beam.
        boolean lit = !Quality.high() && index % 2 != 0 ? false : true;
        if ((skip & SKIP_GLOW) == 0 && Quality.glow() && lit) {
            // The beam runs from just above the base to 1.2 blocks above the column's tip.
            add(level, BossBeam.local(level, at.add(0, 0.1, 0), at.add(0, top + 1.2, 0), "plain", cue.color(), 0.5f, stand - 2, 16));
        }

        Vec3 tip = at.add(0, top, 0);
        burst(connection, tip, cue.particle(), cue.hot(), 1.0f, 10, 0.25, 0.22);
        burst(connection, at.add(0, top * 0.5, 0), "ember", cue.color(), 1.0f, 6, 0.3, 0.1);
        burst(connection, at.add(0, 0.3, 0), "slag", cue.color(), 0.9f, 4, 0.4, 0.12);
        // The ground ring scales with the column's grow factor.
        burst(connection, at.add(0, 0.12, 0), "ring", cue.color(), 1.0f * ragged, 1, 0.0, 0.0);
        float pitch = 0.7f + random.nextFloat() * 0.25f;
        sound(level, at, ModSounds.layer(SoundEvents.FIRECHARGE_USE), 0.8f, pitch);
        sound(level, at, ModSounds.layer(SoundEvents.LAVA_POP), 1.2f, pitch);
        // The column flagged last adds an explosion sound and sparks at its tip.
        if (pillar.last()) {
            sound(level, at, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 0.35f, 1.4f);
            burst(connection, tip, "spark", cue.hot(), 1.2f, 10, 0.4, 0.2);
        }
    }

    /** Glints in a ring and a few embers while the lava pool lingers. */
    private static void simmer(ClientPacketListener connection, PlumeCuePayload cue, Vec3 at) {
        // Five glints, 72 degrees apart, on a circle at 80% of the cue radius, just above the
        // column's base.
        double a = cue.radius() * 0.8;
        for (int s = 0; s < 5; s++) {
            double angle = Math.PI * 2 * s / 5;
            connection.handleParticleEvent(new ClientboundLevelParticlesPacket(
                GearFx.particle("molten_glint", cue.hot(), 0.7f), false, false,
                at.x + Math.cos(angle) * a, at.y + 0.08 + 0.15, at.z + Math.sin(angle) * a, 0, 0.02f, 0, 0, 1
            ));
        }
        burst(connection, at.add(0, 0.1, 0), "ember", cue.color(), 0.8f, 2, cue.radius() * 0.4, 0.03);
    }

    /** A block column that grows from a flat base to full height, then shrinks to a small cap. */
    private static void column(ClientLevel level, Vec3 at, BlockState block, float radius, float height, float degrees, int ticks) {
        // All three shapes share one yaw, so only the scale changes between them: a flat disc at
        // 70% radius, the full trunk, then a flat cap at half radius.
        Transformation base = BossFx.shape(radius * 0.7f, 0.02f, radius * 0.7f, degrees, 0, 0);
        Transformation trunk = BossFx.shape(radius, height, radius, degrees, 0, 0);
        Transformation cap = BossFx.shape(radius * 0.5f, 0.02f, radius * 0.5f, degrees, 0, 0);
        // The entity sits 0.05 below the point, so the thin base starts just under it.
        add(level,
            BossFx.local(level, at.add(0, -0.05, 0), block, base, ticks + 12)
                .then(2, trunk, 3)
                .then(ticks + 2, cap, 6)
        );
    }

    private static void add(ClientLevel level, Entity entity) {
        // Ids run from -4,000,000 down to -8,000,000 inclusive before they repeat, and the id is
        // set before the level adds the entity.
        entity.setId(nextId--);
        if (nextId < -8_000_000) {
            nextId = -4_000_000;
        }
        level.addEntity(entity);
    }

    private static void burst(ClientPacketListener connection, Vec3 at, String type, int color, float scale, int count, double spread, double speed) {
        // The particle flag mutes every call here; the simmer ring glints are sent directly and do
        // not pass through this check.
        if ((skip & SKIP_PARTICLES) != 0) {
            return;
        }
        // Particles go through the same handler a server packet would use, with the same spread on
        // all three axes.
        connection.handleParticleEvent(new ClientboundLevelParticlesPacket(
            GearFx.particle(type, color, scale), false, false, at.x, at.y, at.z,
            (float) spread, (float) spread, (float) spread, (float) speed, count
        ));
    }

    /** Plays on this client only. */
    private static void sound(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // The final false plays the sound at once instead of delaying it by distance.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }
}
