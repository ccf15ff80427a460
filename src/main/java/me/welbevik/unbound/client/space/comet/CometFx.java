/*
 * Client-side particles and looping sounds for a comet. Each frame nucleus() sprays plumes from
 * live vents, drops warning grains from vents about to erupt, and scatters coma motes around the
 * listener. It then sets the targets of three static Loop sounds through keep(). impact(), ice()
 * and core() make one-off bursts. Every particle is a Mote built by mote() from a sprite list that
 * sprites() caches per family and count. Each Mote moves, grows, fades and shifts colour by itself
 * on every tick.
 */
package me.welbevik.unbound.client.space.comet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.comet.Comet;
import me.welbevik.unbound.space.comet.CometNucleus;
import me.welbevik.unbound.space.comet.CometShape;
import me.welbevik.unbound.space.comet.VoxelBody;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.data.AtlasIds;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side particles and sounds for the comet: coma, jet vents, impacts and looping ambience.
 */
final class CometFx {
    /**
     * One shared generator drives every random position, size, speed, tint and lifetime in this
     * class.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Keyed by family plus count, e.g. "grain_4", which holds the atlas sprites comet/grain_0
     * through comet/grain_3.
     */
    private static final Map<String, List<TextureAtlasSprite>> SPRITES = new HashMap<>();

    /**
     * Packed ARGB colours; Mote.tint reads only the red, green and blue bytes, since its alpha is
     * recomputed every tick.
     */
    static final int WHITE = 0xFFF2FCFF;
    static final int ICE = 0xFF9FE8FF;
    static final int CYAN = 0xFF54D8F0;
    static final int GREEN = 0xFF7CF0B0;
    static final int DUST = 0xFFE8D2A0;

    /**
     * Each field stays null until keep() starts a loop, and goes back to null once the sound
     * engine no longer plays it.
     */
    private static @Nullable Loop hiss;
    private static @Nullable Loop hum;
    private static @Nullable Loop rumble;

    private CometFx() {}

    /**
     * Sprites are looked up lazily on first use of a family and count, and getAtlasOrThrow throws
     * if the particle atlas is missing.
     */
    private static List<TextureAtlasSprite> sprites(String family, int count) {
        return SPRITES.computeIfAbsent(family + count, name -> {
            TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
            TextureAtlasSprite[] found = new TextureAtlasSprite[count];
            for (int i = 0; i < count; i++) found[i] = atlas.getSprite(ModCommon.id("comet/" + family + i));
            return List.of(found);
        });
    }

    /**
     * Empties the cache, so the next sprites() call fetches fresh sprite objects from the current
     * atlas.
     */
    static void reload() {
        SPRITES.clear();
    }

    /** One frame of the comet's particles and sounds as seen from the listener. */
    static void nucleus(ClientLevel level, Comet comet, @Nullable CometNucleus rock, Vec3 listener, double time) {
        Vec3 origin = comet.position(time);
        Vec3 drift = comet.velocity(time);
        double distance = listener.distanceTo(origin);
        double activity = comet.activity(time);

        float jetClosest = 0f;
        // Render distance in chunks times 16 blocks minus 12, capped at 220; e.g. 12 chunks gives
        // 180 and 16 chunks gives 220.
        double range = Math.min(220.0, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 - 12.0);
        if (distance < range) {
            var shape = CometShape.of(comet.shapeSeed());
            double taper = comet.jetLength(time);
            // Ramps from 0 at the edge of range to 1 at half range; with range 180 and distance
            // 135 it is 45 / 90 = 0.5.
            float presence = (float) Mth.clamp((range - distance) / (range * 0.5), 0.0, 1.0);
            for (int i = 0; i < shape.vents().length; i++) {
                // A vent whose block has been mined on the loaded nucleus emits nothing.
                if (rock != null && rock.mined(shape.vents()[i])) continue;
                var local = CometShape.local(shape.vents()[i]);
                var o = shape.ventNormal(i);
                // The mouth sits 0.7 units out along the vent normal from the vent's local
                // position, rotated into world space and added to the comet origin.
                Vec3 mouth = origin.add(
                    comet.toWorld(local.x + o.x * 0.7, local.y + o.y * 0.7, local.z + o.z * 0.7, time));
                Vec3 out = comet.toWorld(o.x, o.y, o.z, time);
                double flow = comet.jet(o, i, time);
                if (flow > 0) {
                    // Keeps the strongest flow weighted by a linear falloff that reaches zero at
                    // 90 blocks; flow 0.8 at 45 blocks gives 0.4, which later sets the hiss gain
                    // to 0.2.
                    jetClosest = Math.max(jetClosest,
                        (float) (flow * Mth.clamp(1.0 - listener.distanceTo(mouth) / 90.0, 0.0, 1.0)));
                    jet(level, mouth, out, drift, flow, taper, presence);
                    // An erupting vent skips the pre-eruption grains below.
                    continue;
                }
                double charge = comet.untilJet(o, i, time);
                // Grains appear only when the next eruption is under 30 time units away, activity
                // is at least 0.32, the comet is not approaching, and the quality roll passes.
                if (charge >= 0 && charge < 30 && activity >= 0.32 && !comet.approaching(time) && Quality.cue(RANDOM)) {
                    Mote grain = mote(level, mouth.add(spread(0.5)), sprites("grain_", 4), 0.05f + RANDOM.nextFloat() * 0.05f);
                    Vec3 v = drift.add(out.scale(0.03 + RANDOM.nextDouble() * 0.06)).add(spread(0.02));
                    grain.setParticleSpeed(v.x, v.y, v.z);
                    grain.tint(WHITE);
                    grain.motion(1f, 1f, 0.9f, 14 + RANDOM.nextInt(10), true);
                    add(grain);
                }
            }
        }

        double comaRange = comet.coma(time);
        if (distance < comaRange) {
            float near = (float) Mth.clamp(1.0 - distance / comaRange, 0.0, 1.0);
            Vec3 away = origin.normalize();
            // With near 0.5 and activity 1 this is round(2.5 + r) for r in [0,1), so 3 before
            // Quality scaling.
            int count = Quality.particles(Math.round(1 + 3 * near * (float) activity + RANDOM.nextFloat()));
            for (int i = 0; i < count; i++) {
                // Spots scatter around the listener with a smaller vertical spread than
                // horizontal.
                Vec3 spot = listener.add(RANDOM.nextGaussian() * 11, RANDOM.nextGaussian() * 7, RANDOM.nextGaussian() * 11);
                // Spots within 3 blocks are dropped rather than moved, so some frames spawn fewer
                // motes.
                if (spot.distanceToSqr(listener) < 9) continue;
                boolean grain = RANDOM.nextFloat() < 0.55f;
                Mote puff = mote(level, spot, sprites(grain ? "grain_" : "mote_", grain ? 4 : 3),
                    0.04f + RANDOM.nextFloat() * 0.07f);
                // Motes stream along the direction of the comet's position from the world origin,
                // on top of the comet's drift.
                Vec3 v = drift.add(away.scale(0.12 + RANDOM.nextDouble() * 0.2)).add(spread(0.02));
                puff.setParticleSpeed(v.x, v.y, v.z);
                puff.tint(grain ? (RANDOM.nextBoolean() ? ICE : WHITE) : DUST);
                // Peak opacity runs from 0.4 of its base at the coma edge to the full base at the
                // centre.
                puff.motion(1f, 1f, (grain ? 0.75f : 0.5f) * (0.4f + 0.6f * near), 50 + RANDOM.nextInt(40), true);
                add(puff);
            }
        }

        // hum tracks the coma, hiss the closest live vent, rumble being inside a jet
        float closeness = (float) Mth.clamp(1.0 - distance / Math.max(1, comaRange), 0.0, 1.0);
        // The Math.max(1, ...) above keeps a zero coma radius from dividing by zero. Hum volume
        // reaches 0.55 at the centre, and its pitch rises from 0.55 to 0.8 with activity.
        hum = keep(hum, ModSounds.of("act.comet.hum"), 0.55f * closeness, 0.55f + 0.25f * (float) activity);
        hiss = keep(hiss, ModSounds.of("act.comet.jet"), 0.5f * jetClosest, 1.5f);
        // Volume is 0.9 times the value CometFlight.inJet() returns for the listener.
        rumble = keep(rumble, ModSounds.of("act.comet.jet.in"), 0.9f * CometFlight.inJet(), 0.6f);
    }

    private static void jet(ClientLevel level, Vec3 mouth, Vec3 dir, Vec3 drift, double power, double taper, float presence) {
        // At power 1 and presence 1 this is round(8 + r), so 8 or 9 grains before Quality scaling.
        int count = Quality.particles(Math.round((float) (8.0 * power) * presence + RANDOM.nextFloat()));
        for (int i = 0; i < count; i++) {
            // Base speed is 0.7 to 1.6, scaled by 0.5 at zero power up to 1.0 at power 1.
            double speed = (0.7 + RANDOM.nextDouble() * 0.9) * (0.5 + 0.5 * power);
            // Faster grains live shorter, so the plume keeps roughly the jet's length.
            int life = (int) Math.min(70, taper / speed * (0.6 + RANDOM.nextDouble() * 0.5));
            Mote grain = mote(level, mouth.add(spread(0.35)), sprites("grain_", 4), 0.09f + RANDOM.nextFloat() * 0.14f);
            Vec3 v = drift.add(dir.scale(speed)).add(spread(0.09 * speed));
            grain.setParticleSpeed(v.x, v.y, v.z);
            grain.tint(RANDOM.nextFloat() < 0.4f ? WHITE : ICE);
            grain.cool(CYAN);
            // A floor of 12 ticks keeps even the fastest grains visible briefly.
            grain.motion(1f, 1f, 0.95f, Math.max(12, life), true);
            add(grain);
        }
        // Puffs are fewer and larger; at power 1 this is about 2 to 3 before scaling.
        int puffs = Quality.particles(Math.round((float) (2.4 * power) * presence + RANDOM.nextFloat() * 0.8f));
        for (int i = 0; i < puffs; i++) {
            double speed = 0.35 + RANDOM.nextDouble() * 0.4;
            Mote puff = mote(level, mouth.add(spread(0.5)), sprites("puff_", 4), 0.6f + RANDOM.nextFloat() * 0.6f);
            Vec3 v = drift.add(dir.scale(speed)).add(spread(0.05));
            puff.setParticleSpeed(v.x, v.y, v.z);
            puff.tint(WHITE);
            puff.cool(CYAN);
            // Grow 4.5 means each puff ends its life at 4.5 times its starting size.
            puff.motion(1f, 4.5f, 0.55f, 34 + RANDOM.nextInt(22), true);
            add(puff);
        }
    }

    /** Debris and sound where a body is struck: ice bodies throw grains, others rock shards. */
    static void impact(Level level, Vec3 at, VoxelBody hit, float strength) {
        // Only a client level can show particles, so calls with a server level do nothing.
        if (!(level instanceof ClientLevel client)) return;
        // Debris carries the struck body's own drift at the current game time, so it travels with
        // that body.
        Vec3 momentum = hit.drift(level.getGameTime());
        // A comet nucleus counts as ice; any other VoxelBody throws rock shards.
        boolean ice = hit instanceof CometNucleus;
        // Count is 8 at zero strength and 22 at strength 1, before Quality scaling.
        int count = Quality.cues(Math.round(8 + 14 * strength));
        for (int i = 0; i < count; i++) {
            Mote shard = mote(client, at.add(spread(0.6)), sprites(ice ? "grain_" : "shard_", 4),
                0.07f + RANDOM.nextFloat() * 0.12f);
            Vec3 v = momentum.add(spread(0.12 + 0.25 * strength));
            shard.setParticleSpeed(v.x, v.y, v.z);
            // Rock shards take one of two fixed stone colours at random.
            shard.tint(ice ? ICE : (RANDOM.nextBoolean() ? 0xFF8A8078 : 0xFFB0A498));
            // Rock shards are not glowing, so they take the world light level.
            shard.motion(0.98f, 1f, 0.95f, 30 + RANDOM.nextInt(30), ice);
            add(shard);
        }
        // playAt takes pitch before volume, so here pitch is 0.6 and volume grows with strength.
        playAt(ice ? ModSounds.of("act.comet.impact.ice") : ModSounds.of("act.comet.impact.rock"),
            at, 0.6f, 0.6f + 0.4f * strength);
        // A quiet anvil landing is layered under the main impact sound.
        playAt(ModSounds.layer(SoundEvents.ANVIL_LAND), at, 0.5f, 0.25f + 0.3f * strength);
    }

    /** Ice spray with the ice sound at a point. */
    static void ice(ClientLevel level, Vec3 at) {
        Comet comet = Comet.current(level);
        // With no current comet the spray has no drift.
        Vec3 drift = comet == null ? Vec3.ZERO : comet.velocity(level.getGameTime());
        for (int i = 0; i < Quality.cues(14); i++) {
            Mote shard = mote(level, at.add(spread(0.5)), sprites("grain_", 4), 0.06f + RANDOM.nextFloat() * 0.08f);
            Vec3 v = drift.add(spread(0.12));
            shard.setParticleSpeed(v.x, v.y, v.z);
            shard.tint(RANDOM.nextBoolean() ? WHITE : ICE);
            shard.motion(0.97f, 1f, 0.95f, 26 + RANDOM.nextInt(20), true);
            add(shard);
        }
        // Pitch 1.6, volume 0.8.
        playAt(ModSounds.of("act.comet.ice"), at, 1.6f, 0.8f);
    }

    /** A burst of glowing grains and puffs spreading out from a point. */
    static void core(ClientLevel level, Vec3 at) {
        Comet comet = Comet.current(level);
        Vec3 drift = comet == null ? Vec3.ZERO : comet.velocity(level.getGameTime());
        int count = Quality.cues(70);
        for (int i = 0; i < count; i++) {
            // A normalised Gaussian vector points in a uniformly random direction, so grains start
            // 0.4 out on a sphere and fly radially.
            Vec3 dir = spread(1.0).normalize();
            Mote grain = mote(level, at.add(dir.scale(0.4)), sprites("grain_", 4), 0.1f + RANDOM.nextFloat() * 0.14f);
            // Outward speed is 0.25 to 0.75 on top of drift; drag 0.96 slows it each tick.
            Vec3 v = drift.add(dir.scale(0.25 + RANDOM.nextDouble() * 0.5));
            grain.setParticleSpeed(v.x, v.y, v.z);
            grain.tint(WHITE);
            grain.cool(CYAN);
            grain.motion(0.96f, 1f, 1f, 40 + RANDOM.nextInt(30), true);
            add(grain);
        }
        for (int i = 0; i < Quality.cues(10); i++) {
            Mote puff = mote(level, at.add(spread(0.8)), sprites("puff_", 4), 0.8f + RANDOM.nextFloat() * 0.6f);
            Vec3 v = drift.add(spread(0.05));
            puff.setParticleSpeed(v.x, v.y, v.z);
            puff.tint(WHITE);
            puff.cool(CYAN);
            puff.motion(1f, 3.5f, 0.5f, 30 + RANDOM.nextInt(16), true);
            add(puff);
        }
    }

    /**
     * Targeting zero lets each loop fade and then stop itself after its silent run, rather than
     * cutting off at once.
     */
    static void stop() {
        for (Loop l : new Loop[]{hiss, hum, rumble}) if (l != null) l.target(0, 1);
    }

    /**
     * Plays through the UI channel, which is not positioned in the world.
     */
    static void play(SoundEvent event, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, volume, pitch));
    }

    /**
     * Positioned ambient sound; note the argument order is pitch, then volume.
     */
    static void playAt(SoundEvent event, Vec3 at, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            event, SoundSource.AMBIENT, volume, pitch, SoundInstance.createUnseededRandom(), at.x, at.y, at.z));
    }

    /** Keeps a looping sound alive while it is wanted, fading it toward the given gain and pitch. */
    private static @Nullable Loop keep(@Nullable Loop loop, SoundEvent event, float gain, float pitch) {
        // Drops a loop the sound engine has finished or no longer plays so that a fresh one can be started.
        if (loop != null && (loop.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(loop))) loop = null;
        // Loops are not started for gains at or below 0.02, which would be barely audible.
        if (loop == null && gain > 0.02f) {
            loop = new Loop(event);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
        // Targets are set on every call, including right after a loop starts; Loop.tick eases
        // toward them.
        if (loop != null) loop.target(gain, pitch);
        return loop;
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetPitch = 1f;
        private int silent;

        Loop(SoundEvent event) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            // Loops start nearly silent and fade in; canStartSilent lets the engine accept the low
            // start volume.
            this.volume = 0.01f;
            this.pitch = 1f;
            this.relative = true;
            // Non-positional: the sound follows the listener.
            this.attenuation = Attenuation.NONE;
        }

        void target(float volume, float pitch) {
            // Volume is held in 0 to 1.5 and pitch in 0.5 to 2.
            this.targetVolume = Mth.clamp(volume, 0, 1.5f);
            this.targetPitch = Mth.clamp(pitch, 0.5f, 2f);
        }

        @Override
        public void tick() {
            // Each tick closes 20 percent of the gap; from 0.01 toward 0.5 the next volume is
            // 0.108.
            this.volume += (this.targetVolume - this.volume) * 0.2f;
            this.pitch += (this.targetPitch - this.pitch) * 0.2f;
            // Stop after more than ten silent ticks; keep() starts a new loop when needed.
            this.silent = this.volume < 0.015f && this.targetVolume < 0.015f ? this.silent + 1 : 0;
            // Triggers on the eleventh consecutive quiet tick; this stop() is the sound instance's
            // own, not CometFx.stop.
            if (this.silent > 10) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * Each axis is an independent Gaussian, so radius is a standard deviation and offsets can
     * exceed it.
     */
    private static Vec3 spread(double radius) {
        return new Vec3(
            RANDOM.nextGaussian() * radius,
            RANDOM.nextGaussian() * radius,
            RANDOM.nextGaussian() * radius);
    }

    /** Creates a comet particle at a point with a random sprite from the pool. */
    static Mote mote(ClientLevel level, Vec3 at, List<TextureAtlasSprite> pool, float size) {
        // The pool must not be empty, since the constructor reads its first element.
        return new Mote(level, at.x, at.y, at.z, pool, size);
    }

    static void add(Mote mote) {
        Minecraft.getInstance().particleEngine.add(mote);
    }

    static final class Mote extends SingleQuadParticle {
        private final float baseSize;
        private float drag = 1f;
        private float grow = 1f;
        private float peak = 0.8f;
        private boolean glow;
        private int warm;
        private int cold;

        Mote(ClientLevel level, double x, double y, double z, List<TextureAtlasSprite> pool, float size) {
            // The first sprite only satisfies the constructor; a random one from the pool replaces
            // it at the end.
            super(level, x, y, z, pool.get(0));
            this.baseSize = size;
            this.quadSize = size;
            // Physics, gravity and friction are turned off because tick() applies its own motion
            // and drag.
            this.hasPhysics = false;
            this.gravity = 0f;
            this.friction = 1f;
            // Invisible until the first tick sets alpha from the fade curve.
            this.alpha = 0f;
            // A random quarter-turn roll varies the look of identical sprites.
            this.roll = this.random.nextInt(4) * Mth.HALF_PI;
            this.oRoll = this.roll;
            setSprite(pool.get(this.random.nextInt(pool.size())));
        }

        /**
         * Setting warm and cold alike means no colour shift unless cool() is called afterwards.
         */
        void tint(int argb) {
            this.warm = argb;
            this.cold = argb;
            setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f);
        }

        /**
         * Must follow tint(), since tint() overwrites the cold colour.
         */
        void cool(int argb) {
            this.cold = argb;
        }

        void motion(float drag, float grow, float peak, int life, boolean glow) {
            this.drag = drag;
            this.grow = grow;
            this.peak = peak;
            this.lifetime = life;
            this.glow = glow;
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // The age check comes before movement, so the particle is removed on the tick when age
            // reaches lifetime.
            if (this.age++ >= this.lifetime) {
                remove();
                return;
            }
            // Drag is applied after the move, so the spawn speed is used whole for the first step.
            setPos(this.x + this.xd, this.y + this.yd, this.z + this.zd);
            this.xd *= this.drag;
            this.yd *= this.drag;
            this.zd *= this.drag;
            float life = (float) this.age / this.lifetime;
            // Size is linearly interpolated; with grow 4.5 the quad is 2.75 times its base size at
            // half life.
            this.quadSize = this.baseSize * Mth.lerp(life, 1f, this.grow);
            // Fades in over two ticks, then fades out quadratically; at half life the factor is
            // 0.75.
            float wave = Math.min(1f, this.age / 2f) * (1f - life * life);
            this.alpha = this.peak * wave;
            // Shift from the warm to the cold colour over the first two thirds of life.
            if (this.cold != this.warm) {
                // The colour reaches the cold tint at two thirds of life and holds it after that.
                float chill = Math.min(1f, life * 1.5f);
                setColor(
                    Mth.lerp(chill, (this.warm >> 16) & 0xFF, (this.cold >> 16) & 0xFF) / 255f,
                    Mth.lerp(chill, (this.warm >> 8) & 0xFF, (this.cold >> 8) & 0xFF) / 255f,
                    Mth.lerp(chill, this.warm & 0xFF, this.cold & 0xFF) / 255f);
            }
        }

        @Override
        public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
            // Fade out quads that would cover too much of the view when close to the camera.
            Vec3 eye = camera.position();
            // The interpolated render position is used, so the fade matches what is drawn this
            // frame.
            double dx = Mth.lerp(partialTicks, this.xo, this.x) - eye.x;
            double dy = Mth.lerp(partialTicks, this.yo, this.y) - eye.y;
            double dz = Mth.lerp(partialTicks, this.zo, this.z) - eye.z;
            double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double near = 0.09;
            float saved = this.alpha;
            // quadSize over distance approximates apparent size: below 0.04 alpha is kept, at 0.09
            // it is zero; size 0.6 at 10 blocks gives 0.6 of full alpha.
            this.alpha = saved * (float) Mth.clamp((near - this.quadSize / Math.max(reach, 0.001)) / 0.05, 0.0, 1.0);
            if (this.alpha > 0.01f) super.extract(state, camera, partialTicks);
            // Restores the alpha so the near-camera fade never feeds back into tick's value.
            this.alpha = saved;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // 15728880 is the packed value for full block and sky light, so glowing motes ignore
            // darkness.
            return this.glow ? 15728880 : super.getLightCoords(partialTick);
        }

        @Override
        protected Layer getLayer() {
            // Translucent so the per-tick alpha fades blend.
            return Layer.TRANSLUCENT;
        }
    }
}
