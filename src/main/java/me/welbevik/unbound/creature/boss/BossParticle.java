/*
 * Describes one registered particle type whose options record holds a Kind, an RGB color and a
 * scale, so many shapes share a single type. Each Kind constant is a fixed row of render and
 * motion settings: sprite id, frame count, base size, lifetime, frame mode and step, glow flag,
 * gravity, friction, spin and landing. Values leave the record through CODEC, which names the kind
 * by its sprite id or its lowercase constant name, and through STREAM_CODEC, which sends the
 * kind's ordinal. Type hands both codecs to the game, and getType points every instance back at
 * ModParticles.BOSS.
 */
package me.welbevik.unbound.creature.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import me.welbevik.unbound.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Particle parameters for {@link ModParticles#BOSS}, a single particle type
 * that renders many shapes.
 *
 * <p>{@link Kind} selects the sprite family (by its id) and the motion
 * settings; {@code color} tints the sprite and {@code scale} multiplies its size.</p>
 */
public record BossParticle(Kind kind, int color, float scale) implements ParticleOptions {

    /** How a Kind picks its sprite frame. */
    public enum Frames { LIFE, CYCLE, PICK }

    /** What a particle does when it lands on a block. */
    public enum Landing { THROUGH, STOP, SPLAT }

    /**
     * Each row passes its settings in constructor order: id, frames, size, lifetime, mode, step,
     * glowing, gravity, friction, spin, landing. Several constants share a sprite id, so a Kind
     * cannot be recovered from its id alone, and byId returns the first declared constant with
     * that id. Reordering or inserting constants shifts every later ordinal, and STREAM_CODEC
     * decodes by ordinal.
     */
    public enum Kind {
        // ------------------------------------------------------------------
        // Core boss glyphs
        // ------------------------------------------------------------------
        SPARK("boss_spark", 4, 0.14f, 12, Frames.LIFE, 1, true, -0.04f, 0.86f, 0f, Landing.THROUGH),
        MOTE("boss_mote", 3, 0.11f, 12, Frames.LIFE, 1, true, 0f, 0.9f, 0f, Landing.THROUGH),
        /**
         * WAVE reuses MOTE's "boss_mote" sheet with half the lifetime and friction 1.0 instead of
         * 0.9. MOTE is declared first, so CODEC writes WAVE as "wave" to keep it from decoding as
         * MOTE.
         */
        WAVE("boss_mote", 3, 0.12f, 6, Frames.LIFE, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),
        RUNE("boss_rune", 4, 0.20f, 9, Frames.PICK, 1, true, 0f, 0.6f, 0f, Landing.THROUGH),
        RING("boss_ring", 4, 0.55f, 8, Frames.LIFE, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),
        HEAL("boss_heal", 3, 0.14f, 20, Frames.LIFE, 1, true, -0.25f, 0.9f, 0f, Landing.THROUGH),
        SHIELD("boss_shield", 3, 0.16f, 14, Frames.CYCLE, 3, true, 0f, 0.85f, 0f, Landing.THROUGH),
        SLASH("boss_slash", 3, 0.60f, 6, Frames.LIFE, 1, true, 0f, 0.8f, 0f, Landing.THROUGH),

        // ------------------------------------------------------------------
        // Per-boss particles
        // ------------------------------------------------------------------
        SHARD("selenite_shard", 4, 0.15f, 22, Frames.CYCLE, 2, true, 0.9f, 0.96f, 0f, Landing.STOP),
        EMBER("solar_ember", 3, 0.13f, 18, Frames.CYCLE, 2, true, -0.18f, 0.92f, 0f, Landing.THROUGH),
        ASH("ash_flake", 3, 0.11f, 40, Frames.CYCLE, 4, false, 0.08f, 0.95f, 0.12f, Landing.STOP),
        FROST("frost_crystal", 3, 0.13f, 20, Frames.CYCLE, 3, true, 0.10f, 0.93f, 0.05f, Landing.STOP),
        DROP("acid_drop", 3, 0.11f, 24, Frames.PICK, 1, true, 1.0f, 0.98f, 0f, Landing.SPLAT),
        BUBBLE("acid_bubble", 4, 0.13f, 16, Frames.LIFE, 1, true, -0.20f, 0.9f, 0f, Landing.THROUGH),
        SPLASH("acid_splash", 3, 0.15f, 8, Frames.LIFE, 1, true, 0f, 0.8f, 0f, Landing.THROUGH),
        FUME("acid_fume", 4, 0.45f, 22, Frames.LIFE, 1, true, -0.08f, 0.92f, 0.04f, Landing.THROUGH),
        SPORE("myco_spore", 3, 0.12f, 34, Frames.CYCLE, 4, true, -0.02f, 0.94f, 0.06f, Landing.THROUGH),
        GLEAM("gate_gleam", 3, 0.10f, 36, Frames.CYCLE, 3, true, 0f, 0.97f, 0f, Landing.THROUGH),
        MOLTEN_GLINT("molten_glint", 3, 0.09f, 24, Frames.CYCLE, 3, true, -0.02f, 0.96f, 0f, Landing.THROUGH),
        MOLTEN_DROP("molten_drop", 2, 0.07f, 20, Frames.PICK, 1, true, 1.0f, 0.98f, 0f, Landing.THROUGH),
        TEAR("lament_tear", 3, 0.12f, 26, Frames.PICK, 1, true, 0.35f, 0.98f, 0f, Landing.SPLAT),
        SLIVER("glass_sliver", 4, 0.13f, 26, Frames.CYCLE, 2, true, 0.7f, 0.96f, 0f, Landing.STOP),
        EYE("gaze_eye", 4, 0.16f, 18, Frames.LIFE, 1, true, -0.03f, 0.9f, 0f, Landing.THROUGH),
        STRAND("iris_strand", 3, 0.13f, 26, Frames.CYCLE, 3, true, 0.12f, 0.94f, 0.08f, Landing.STOP),
        SCALE("forge_scale", 4, 0.12f, 24, Frames.CYCLE, 2, true, 0.85f, 0.96f, 0f, Landing.STOP),
        STEAM("quench_steam", 4, 0.42f, 20, Frames.LIFE, 1, true, -0.10f, 0.9f, 0.05f, Landing.THROUGH),
        SLAG("giant_slag", 4, 0.15f, 26, Frames.CYCLE, 2, true, 0.8f, 0.95f, 0f, Landing.STOP),
        SILK("loom_silk", 3, 0.14f, 28, Frames.CYCLE, 3, true, 0.05f, 0.93f, 0.06f, Landing.THROUGH),
        MOTH_SCALE("moth_scale", 4, 0.10f, 34, Frames.CYCLE, 2, false, 0.18f, 0.94f, 0f, Landing.STOP),
        BOLT("storm_bolt", 3, 0.16f, 8, Frames.CYCLE, 1, true, 0f, 0.85f, 0f, Landing.THROUGH),
        WISP("vapour_wisp", 4, 0.42f, 28, Frames.LIFE, 1, true, -0.05f, 0.92f, 0.03f, Landing.THROUGH),
        GRIT("hematite_grit", 4, 0.13f, 26, Frames.CYCLE, 2, true, 0.9f, 0.96f, 0f, Landing.STOP),
        DUST("rust_dust", 4, 0.45f, 26, Frames.LIFE, 1, true, -0.04f, 0.9f, 0.03f, Landing.THROUGH),
        SOUL("soul_wisp", 4, 0.14f, 26, Frames.LIFE, 1, true, -0.14f, 0.93f, 0f, Landing.THROUGH),
        GRAIN("ring_grain", 4, 0.12f, 30, Frames.CYCLE, 3, true, 0.18f, 0.95f, 0f, Landing.STOP),
        EDDY("spot_eddy", 4, 0.15f, 22, Frames.CYCLE, 2, true, -0.03f, 0.93f, 0f, Landing.THROUGH),
        HAIL("cryo_hail", 4, 0.13f, 24, Frames.CYCLE, 2, true, 0.8f, 0.96f, 0f, Landing.STOP),
        PRISM("prism_glint", 4, 0.13f, 26, Frames.CYCLE, 2, true, 0.3f, 0.95f, 0f, Landing.STOP),
        GUST("gale_gust", 3, 0.17f, 14, Frames.LIFE, 1, true, 0f, 0.97f, 0f, Landing.THROUGH),
        GEM("black_diamond_chip",   4, 0.12f, 26, Frames.CYCLE, 2, true, 0.85f, 0.96f, 0f, Landing.STOP),
        WAX("hive_wax",             4, 0.13f, 26, Frames.CYCLE, 2, true, 0.35f, 0.95f, 0f, Landing.STOP),
        LAMELLA("cairn_lamella",    4, 0.12f, 24, Frames.CYCLE, 2, true, 0.85f, 0.96f, 0f, Landing.STOP),
        VERDIGRIS("verdigris_chip", 4, 0.12f, 26, Frames.CYCLE, 2, true, 0.80f, 0.96f, 0f, Landing.STOP),
        CRACK("stare_crack",        3, 0.24f, 10, Frames.LIFE, 1, true, 0f, 0.80f, 0f, Landing.THROUGH),
        QUILL("glass_quill",        4, 0.13f, 26, Frames.CYCLE, 2, true, 0.70f, 0.96f, 0f, Landing.STOP),
        FLAKE("light_flake",        4, 0.12f, 26, Frames.CYCLE, 2, true, 0.45f, 0.95f, 0f, Landing.STOP),
        JELLY("royal_jelly",        3, 0.12f, 30, Frames.PICK, 1, true, 0.60f, 0.97f, 0f, Landing.SPLAT),
        PUFF("diver_puff",          4, 0.42f, 24, Frames.LIFE, 1, true, -0.04f, 0.90f, 0f, Landing.THROUGH),
        EGGSHELL("eye_eggshell",    4, 0.13f, 26, Frames.CYCLE, 2, true, 0.80f, 0.96f, 0f, Landing.STOP),
        WEEP("eye_weep",            3, 0.11f, 26, Frames.PICK, 1, true, 0.50f, 0.98f, 0f, Landing.SPLAT),
        SPRITE("sprite_flare",      3, 0.15f, 16, Frames.CYCLE, 2, true, -0.04f, 0.90f, 0f, Landing.THROUGH),
        FANG("angler_fang",         2, 0.12f, 24, Frames.CYCLE, 2, true, 0.80f, 0.96f, 0f, Landing.STOP),
        RIME("rime_feather",        3, 0.13f, 30, Frames.CYCLE, 3, true, 0.12f, 0.94f, 0.10f, Landing.STOP),
        INK("kraken_ink",           4, 0.50f, 26, Frames.LIFE, 1, false, -0.02f, 0.90f, 0.03f, Landing.THROUGH),
        SHAVING("borer_shaving",    3, 0.12f, 26, Frames.CYCLE, 2, true, 0.70f, 0.96f, 0f, Landing.STOP),
        BEAD("quicksilver_bead",    3, 0.11f, 26, Frames.PICK, 1, true, 0.90f, 0.98f, 0f, Landing.SPLAT),
        GLINT("mirror_glint",       4, 0.13f, 24, Frames.CYCLE, 2, true, 0.60f, 0.96f, 0f, Landing.STOP),
        POLLEN("trap_pollen",       3, 0.10f, 44, Frames.CYCLE, 4, true, -0.01f, 0.93f, 0.06f, Landing.THROUGH),
        SEED("keeper_seed",         3, 0.10f, 26, Frames.CYCLE, 2, true, 0.70f, 0.96f, 0f, Landing.STOP),
        SAND("maw_sand",            4, 0.16f, 22, Frames.LIFE, 1, false, 0.45f, 0.93f, 0f, Landing.STOP),

        // ------------------------------------------------------------------
        // Dungeon atmosphere
        // ------------------------------------------------------------------
        SPECK("dungeon_speck", 3, 0.030f, 70, Frames.CYCLE, 7, true, -0.003f, 0.985f, 0f, Landing.THROUGH),
        SILT("dungeon_silt", 2, 0.028f, 34, Frames.PICK, 1, false, 0.32f, 0.98f, 0f, Landing.STOP),
        DRIP("dungeon_drip", 3, 0.060f, 30, Frames.LIFE, 1, true, 0.85f, 0.98f, 0f, Landing.SPLAT),
        MIST("dungeon_mist", 3, 0.550f, 70, Frames.LIFE, 1, true, -0.004f, 0.97f, 0.010f, Landing.THROUGH),
        CINDER("dungeon_cinder", 2, 0.045f, 20, Frames.LIFE, 1, true, 0.62f, 0.96f, 0f, Landing.STOP),
        FLICKER("dungeon_flicker", 4, 0.080f, 80, Frames.CYCLE, 5, true, -0.006f, 0.98f, 0f, Landing.THROUGH),
        SEA_SNOW("sea_snow", 3, 0.035f, 110, Frames.PICK, 1, true, 0.012f, 0.98f, 0.020f, Landing.THROUGH),
        SHAFT("light_shaft", 2, 1.000f, 56, Frames.LIFE, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),
        HALO("soft_halo", 2, 1.000f, 26, Frames.LIFE, 1, true, 0f, 0.96f, 0f, Landing.THROUGH),
        HOAR("brine_hoar", 3, 0.120f, 46, Frames.CYCLE, 5, true, 0.03f, 0.96f, 0.08f, Landing.STOP),
        MEDUSA("glow_medusa", 3, 0.200f, 170, Frames.CYCLE, 9, true, -0.003f, 0.980f, 0f, Landing.THROUGH),
        PULSE("song_pulse", 2, 0.160f, 30, Frames.LIFE, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),
        STARLET("whale_star", 2, 0.100f, 3, Frames.PICK, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),
        FRY("glow_fry", 2, 0.090f, 70, Frames.CYCLE, 6, true, 0f, 0.99f, 0f, Landing.THROUGH),

        /**
         * byId matches this id, slash included, as one whole string. At 8 frames it has the
         * largest frame count in the table.
         */
        SCRIPT("script/rune", 8, 0.140f, 34, Frames.PICK, 1, true, -0.05f, 0.940f, 0f, Landing.THROUGH),
        VOID_MOTE("starless_mote", 4, 0.130f, 28, Frames.CYCLE, 2, true, -0.03f, 0.94f, 0f, Landing.THROUGH),
        BEAT("starless_beat", 1, 1.000f, 32, Frames.PICK, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),

        // ------------------------------------------------------------------
        // Aliases that reuse existing sprite sheets with their own motion.
        // ------------------------------------------------------------------
        SMOKE("acid_fume", 4, 0.30f, 46, Frames.LIFE, 1, false, -0.05f, 0.95f, 0.03f, Landing.THROUGH),
        JET("solar_ember", 3, 0.17f, 12, Frames.CYCLE, 2, true, 0f, 0.9f, 0f, Landing.THROUGH),
        /**
         * MARK shares "boss_heal" with HEAL but cycles its frames with step 6 over 50 ticks. Every
         * alias in this group shares its id with an earlier constant, so CODEC writes each one
         * under its lowercase name.
         */
        MARK("boss_heal", 3, 0.17f, 50, Frames.CYCLE, 6, true, 0f, 0.8f, 0f, Landing.THROUGH),
        SEEP("dungeon_drip", 3, 0.060f, 70, Frames.LIFE, 1, true, 0.85f, 0.98f, 0f, Landing.SPLAT),
        FLASH("soft_halo", 2, 1.000f, 12, Frames.LIFE, 1, true, 0f, 1.0f, 0f, Landing.THROUGH),

        // One-tick particle that carries only a position.
        CUE("soft_halo", 2, 1.000f, 1, Frames.PICK, 1, false, 0f, 1.0f, 0f, Landing.THROUGH);

        private final String id;
        /**
         * Frame count for the sheet under id, from 1 on BEAT to 8 on SCRIPT.
         */
        private final int frames;
        /**
         * Base size, which the record's scale multiplies. The table runs from 0.028 on SILT to 1.0
         * on SHAFT, HALO, BEAT, FLASH and CUE.
         */
        private final float size;
        /**
         * Lifetime in ticks, from 1 on CUE to 170 on MEDUSA.
         */
        private final int lifetime;
        private final Frames mode;
        /**
         * Only CYCLE rows set this above 1, up to 9 on MEDUSA. Every LIFE and PICK row leaves it
         * at 1.
         */
        private final int step;
        /**
         * False on seven rows: ASH, MOTH_SCALE, INK, SAND, SILT, SMOKE and CUE.
         */
        private final boolean glowing;
        /**
         * Signed per-kind value, from -0.25 on HEAL to 1.0 on DROP and MOLTEN_DROP.
         */
        private final float gravity;
        /**
         * Every row keeps this at or below 1.0; the lowest is 0.6 on RUNE.
         */
        private final float friction;
        private final float spin;
        /**
         * STOP and SPLAT appear only on rows whose gravity is positive.
         */
        private final Landing landing;

        /**
         * Copies every argument as given, with no range checks.
         */
        Kind(final String id, final int frames, final float size, final int lifetime, final Frames mode,
             final int step, final boolean glowing, final float gravity, final float friction,
             final float spin, final Landing landing) {
            this.id = id;
            this.frames = frames;
            this.size = size;
            this.lifetime = lifetime;
            this.mode = mode;
            this.step = step;
            this.glowing = glowing;
            this.gravity = gravity;
            this.friction = friction;
            this.spin = spin;
            this.landing = landing;
        }

        public String id() {
            return this.id;
        }

        public int frames() {
            return this.frames;
        }

        public float size() {
            return this.size;
        }

        public int lifetime() {
            return this.lifetime;
        }

        public Frames mode() {
            return this.mode;
        }

        public int step() {
            return this.step;
        }

        public boolean glowing() {
            return this.glowing;
        }

        public float gravity() {
            return this.gravity;
        }

        public float friction() {
            return this.friction;
        }

        public float spin() {
            return this.spin;
        }

        public Landing landing() {
            return this.landing;
        }

        /** Looks a kind up by its sprite id or, case-insensitively, by its constant name. */
        public static Kind byId(final String id) {
            // Scans in declaration order and returns the first constant that passes either test.
            // Declaration order therefore decides which constant a shared id yields.
            for (final Kind kind : values()) {
                // The id test is exact and the name test ignores case. So "boss_mote" returns
                // MOTE, "Wave" returns WAVE, and "BOSS_MOTE" passes neither test and throws.
                if (kind.id.equals(id) || kind.name().equalsIgnoreCase(id)) {
                    return kind;
                }
            }
            // An unmatched string throws instead of returning null, and the message shows the
            // input lowercased.
            throw new IllegalArgumentException("unknown boss particle " + id.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Uses the same 1.0 scale that CODEC falls back on when the "scale" field is absent.
     */
    public BossParticle(final Kind kind, final int color) {
        this(kind, color, 1.0f);
    }

    /**
     * Reads ModParticles.BOSS on each call rather than storing a type in the record, so every kind
     * reports the same type.
     */
    @Override
    public ParticleType<BossParticle> getType() {
        return ModParticles.BOSS.get();
    }

    /**
     * The particle type object. Its codec and stream codec are the record's static CODEC and
     * STREAM_CODEC.
     */
    public static final class Type extends ParticleType<BossParticle> {
        public Type() {
            super(true);
        }

        /**
         * CODEC is declared below Type, but it is read only when codec() runs, after the record's
         * static fields are initialized.
         */
        @Override
        public MapCodec<BossParticle> codec() {
            return CODEC;
        }

        /**
         * STREAM_CODEC sends the ordinal as a varint and reads it back through floorMod over
         * values().length. So -1 decodes as the last constant, CUE, and values().length decodes as
         * SPARK. Both ends need the same constant order.
         */
        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, BossParticle> streamCodec() {
            return STREAM_CODEC;
        }
    }

    /**
     * Kinds are written by sprite id and read back through byId. A kind that is not the first
     * declared with its id is written by its lowercase name instead, so SMOKE and SEEP read back
     * as themselves rather than as FUME and DRIP.
     */
    public static final MapCodec<BossParticle> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.xmap(Kind::byId, (Kind kind) -> Kind.byId(kind.id()) == kind ? kind.id() : kind.name().toLowerCase(Locale.ROOT)).fieldOf("kind").forGetter(BossParticle::kind),
            ExtraCodecs.RGB_COLOR_CODEC.fieldOf("color").forGetter(BossParticle::color),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(BossParticle::scale)
    ).apply(instance, BossParticle::new));

    // The kind travels as its ordinal; out-of-range values wrap instead of failing.
    public static final StreamCodec<RegistryFriendlyByteBuf, BossParticle> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            particle -> particle.kind().ordinal(),
            ByteBufCodecs.INT,
            BossParticle::color,
            ByteBufCodecs.FLOAT,
            BossParticle::scale,
            (ordinal, color, scale) -> new BossParticle(Kind.values()[Math.floorMod(ordinal, Kind.values().length)], color, scale)
    );
}
