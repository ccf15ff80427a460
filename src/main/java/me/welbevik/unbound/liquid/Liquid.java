/*
 * Defines each custom liquid as an enum constant. Each constant carries its look and flow numbers
 * (ARGB colour, fog colour, sight, light, tick delay, drop-off, slope search distance) and its own
 * bodies for entity contact, neighbour reactions, display ticks, drips, random ticks and bucket
 * sounds, which override no-op defaults. LiquidFluid holds one Liquid and forwards the matching
 * FlowingFluid hooks to it, so behaviour lives here while the flow engine stays shared. The static
 * of() lookups map a registered fluid, a fluid state or a pipe fluid back to its constant. Spills
 * carries out the world changes that several constants share.
 */
package me.welbevik.unbound.liquid;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.InsideBlockEffectType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public enum Liquid {

    /**
     * Light 15, with tick delay 30, drop-off 2 and slope 2, the flow numbers vanilla lava uses in
     * the Overworld. Amounts step 8, 6, 4, 2, so the liquid creeps three blocks from a source.
     */
    MOLTEN_GOLD("molten_gold", "molten_gold", null,
            0xFFF6B22A, 0xB8640E, 1.0f, 15, 30, 2, 2) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            // Clears freezing and sets the entity alight as lava does. lavaHurt is queued with
            // runAfter on LAVA_IGNITE so the damage follows the ignite effect in the applier's
            // order.
            applier.apply(InsideBlockEffectType.CLEAR_FREEZE);
            applier.apply(InsideBlockEffectType.LAVA_IGNITE);
            applier.runAfter(InsideBlockEffectType.LAVA_IGNITE, Entity::lavaHurt);
        }

        @Override
        boolean react(final Level level, final BlockPos pos, final BlockState touching) {
            // Unlike the fixed false of most constants, the caller gets whatever Spills.quench
            // reports for this contact.
            return Spills.quench(level, pos, touching);
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // Surface effects show only when the block above is open. x and z are random within
            // the block, and y sits on its top face.
            if (!Spills.openAbove(level, pos)) {
                return;
            }
            final double x = pos.getX() + random.nextDouble();
            final double y = pos.getY() + 1.0;
            final double z = pos.getZ() + random.nextDouble();
            // About one call in 100 fires a burst: a large glint, three splash drops thrown upward
            // with small random sideways speed, and a pop sound.
            if (random.nextInt(100) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.MOLTEN_GLINT, GOLD_GLINT, 1.8f), x, y + 0.05, z,
                        0.0, 0.0, 0.0);
                for (int i = 0; i < 3; i++) {
                    level.addParticle(new BossParticle(BossParticle.Kind.MOLTEN_DROP, GOLD_SPLASH, 1.0f), x, y + 0.1, z,
                            (random.nextDouble() - 0.5) * 0.12, 0.16 + random.nextDouble() * 0.1,
                            (random.nextDouble() - 0.5) * 0.12);
                }
                level.playLocalSound(x, y, z, ModSounds.of("act.liquid.melt.pop"), SoundSource.AMBIENT,
                        0.2f + random.nextFloat() * 0.2f, 0.7f + random.nextFloat() * 0.15f, false);
            }
            // This roll is independent of the burst: about one call in 40 adds a smaller rising
            // glint, and a separate one-in-200 roll plays the melt sound.
            if (random.nextInt(40) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.MOLTEN_GLINT, GOLD_GLINT,
                        0.8f + random.nextFloat() * 0.5f), x, y + 0.1, z, 0.0, 0.01 + random.nextDouble() * 0.02, 0.0);
            }
            if (random.nextInt(200) == 0) {
                level.playLocalSound(x, y, z, ModSounds.of("act.liquid.melt"), SoundSource.AMBIENT,
                        0.2f + random.nextFloat() * 0.2f, 0.6f + random.nextFloat() * 0.15f, false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            // Drips use the shared seep particle built from this liquid's colour.
            return drop();
        }

        @Override
        boolean randomTicks() {
            // Only MOLTEN_GOLD opts into random ticks, so LiquidFluid reaches no other randomTick
            // override.
            return true;
        }

        @Override
        void randomTick(final ServerLevel level, final BlockPos pos, final RandomSource random) {
            // Each random tick on the server hands off to Spills.kindle.
            Spills.kindle(level, pos, random);
        }

        @Override
        public SoundEvent fillSound() {
            // Bucket sounds are the vanilla lava ones, in place of the default bucket fill and
            // empty sounds.
            return SoundEvents.BUCKET_FILL_LAVA;
        }

        @Override
        public SoundEvent emptySound() {
            return SoundEvents.BUCKET_EMPTY_LAVA;
        }
    },
    /**
     * Tick delay 5, drop-off 1 and slope 4 match vanilla water, so the liquid spreads up to seven
     * blocks (amounts 7 down to 1). The block name tear_pool differs from the id.
     */
    TEARS("tears", "tear_pool", null,
            0xC88248E2, 0x2C1062, 10.0f, 11, 5, 1, 4) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            // Puts out burning entities on both sides. The grieve effect is applied only on the
            // server and only to living entities.
            applier.apply(InsideBlockEffectType.EXTINGUISH);
            if (!level.isClientSide() && entity instanceof LivingEntity living) {
                Spills.grieve(living);
            }
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // Flowing blocks that are not falling get an occasional flow sound (1 in 64). Source
            // or falling blocks instead show a speck anywhere inside the block about one call in
            // ten.
            if (!state.isSource() && !state.getValue(LiquidFluid.FALLING)) {
                if (random.nextInt(64) == 0) {
                    level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            ModSounds.of("act.liquid.flow"), SoundSource.AMBIENT, random.nextFloat() * 0.25f + 0.75f,
                            random.nextFloat() + 0.5f, false);
                }
            } else if (random.nextInt(10) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.SPECK, 0xC8A8FF, 1.8f),
                        pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(),
                        pos.getZ() + random.nextDouble(), 0.0, 0.0, 0.0);
            }
            // A rarer extra sound, about 1 in 900, plays only for source blocks with open space
            // above.
            if (state.isSource() && random.nextInt(900) == 0 && Spills.openAbove(level, pos)) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                        ModSounds.of("act.liquid.tears"), SoundSource.AMBIENT, 0.5f, 0.5f + random.nextFloat() * 0.3f,
                        false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    /**
     * Linked to the CHEMICAL pipe fluid, so its name key comes from ModFluids and of(Pipes.Fluid)
     * maps that pipe fluid back here.
     */
    ROCKET_FUEL("rocket_fuel", "rocket_fuel", Pipes.Fluid.CHEMICAL,
            0xDCDE7E2A, 0x5C2A0C, 4.0f, 0, 5, 1, 4) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            // Only a burning entity sets the fuel alight, and only server-side.
            if (!level.isClientSide() && entity.isOnFire()) {
                Spills.ignite(level, pos);
            }
        }

        @Override
        boolean react(final Level level, final BlockPos pos, final BlockState touching) {
            // Ignites when a flame is near, whatever the touching block is, and always returns
            // false.
            if (Spills.nearFlame(level, pos)) {
                Spills.ignite(level, pos);
            }
            return false;
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // The only display effect is a flow sound, one call in 64, on flowing blocks that are
            // not falling.
            if (!state.isSource() && !state.getValue(LiquidFluid.FALLING)
                    && random.nextInt(64) == 0) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        ModSounds.of("act.liquid.flow"), SoundSource.AMBIENT, random.nextFloat() * 0.2f + 0.5f,
                        random.nextFloat() * 0.4f + 0.4f, false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    /**
     * The id and block name are helium3, so bucketName gives helium3_bucket.
     */
    HELIUM("helium3", "helium3", Pipes.Fluid.HELIUM,
            0x8CC4F2F7, 0x9ADCE8, 18.0f, 2, 6, 2, 3) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            applier.apply(InsideBlockEffectType.EXTINGUISH);
            applier.apply(InsideBlockEffectType.FREEZE);
        }

        @Override
        boolean react(final Level level, final BlockPos pos, final BlockState touching) {
            // Freezes water on every reaction and also calls boilSoon when heat is near. The
            // result is false in both cases.
            Spills.freezeWater(level, pos);
            if (Spills.nearHeat(level, pos)) {
                Spills.boilSoon(level, pos, touching);
            }
            return false;
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // All display effects are left to Spills.vapour, which also receives the fluid state.
            Spills.vapour(level, pos, state, random);
        }

        @Override
        public boolean evaporates() {
            return true;
        }
    },
    PEARL("liquid_pearl", "liquid_pearl", Pipes.Fluid.PEARL,
            0xE86C40BC, 0x1E0C40, 6.0f, 7, 8, 2, 3) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            // Scattering needs a server level and a living entity, so the pattern match also
            // serves as the server-side check.
            if (level instanceof ServerLevel server && entity instanceof LivingEntity living) {
                Spills.scatter(server, living);
            }
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // About one call in six, a gleam rises slowly from between 0.9 and 1.3 blocks up.
            // Source blocks also play a quiet pearl sound (volume 0.08) about one in 400.
            if (random.nextInt(6) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0xB884FF, 1.1f),
                        pos.getX() + random.nextDouble(), pos.getY() + 0.9 + random.nextDouble() * 0.4,
                        pos.getZ() + random.nextDouble(), (random.nextDouble() - 0.5) * 0.03,
                        0.02 + random.nextDouble() * 0.03, (random.nextDouble() - 0.5) * 0.03);
            }
            if (state.isSource() && random.nextInt(400) == 0) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        ModSounds.of("act.liquid.pearl"), SoundSource.AMBIENT, 0.08f, random.nextFloat() * 0.4f + 0.8f,
                        false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    COOLANT("coolant", "coolant", Pipes.Fluid.COOLANT,
            0xC42CB6CC, 0x0C4A5C, 9.0f, 5, 5, 1, 4) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            applier.apply(InsideBlockEffectType.EXTINGUISH);
            applier.apply(InsideBlockEffectType.FREEZE);
        }

        @Override
        boolean react(final Level level, final BlockPos pos, final BlockState touching) {
            // Only freezes water; unlike HELIUM it never checks for heat, and it always returns
            // false.
            Spills.freezeWater(level, pos);
            return false;
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // Frost forms about one call in 12, only with open space above, at the top face,
            // drifting up.
            if (random.nextInt(12) == 0 && Spills.openAbove(level, pos)) {
                level.addParticle(new BossParticle(BossParticle.Kind.FROST, 0xC8F4FF, 0.8f),
                        pos.getX() + random.nextDouble(), pos.getY() + 0.95, pos.getZ() + random.nextDouble(), 0.0,
                        0.02 + random.nextDouble() * 0.02, 0.0);
            }
            if (!state.isSource() && !state.getValue(LiquidFluid.FALLING)
                    && random.nextInt(64) == 0) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        ModSounds.of("act.liquid.flow"), SoundSource.AMBIENT, random.nextFloat() * 0.25f + 0.6f,
                        random.nextFloat() + 0.8f, false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    /**
     * No pipe link, so nameKey gives fluid.unbound.acid.
     */
    ACID("acid", "acid", null,
            0xF0C6EA3A, 0x6E8E12, 5.0f, 13, 10, 2, 3) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            // Extinguishes on both sides, while corrosion needs a server level and a living
            // entity.
            applier.apply(InsideBlockEffectType.EXTINGUISH);
            if (level instanceof ServerLevel server && entity instanceof LivingEntity living) {
                Spills.corrode(server, living);
            }
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // Every acid effect needs open space above. y at 0.92 places the effects just under
            // the top face.
            if (!Spills.openAbove(level, pos)) {
                return;
            }
            final double x = pos.getX() + random.nextDouble();
            final double y = pos.getY() + 0.92;
            final double z = pos.getZ() + random.nextDouble();
            // Three independent rolls follow: a bubble about 1 in 28, a burst of three drops with
            // the acid sound about 1 in 90, and a rising fume about 1 in 70 for sources only.
            if (random.nextInt(28) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.BUBBLE, ACID_GLOW, 0.9f + random.nextFloat() * 0.5f),
                        x, y, z, 0.0, 0.02 + random.nextDouble() * 0.02, 0.0);
            }
            if (random.nextInt(90) == 0) {
                for (int i = 0; i < 3; i++) {
                    level.addParticle(new BossParticle(BossParticle.Kind.DROP, ACID_GLOW, 0.8f), x, y + 0.1, z,
                            (random.nextDouble() - 0.5) * 0.1, 0.12 + random.nextDouble() * 0.08,
                            (random.nextDouble() - 0.5) * 0.1);
                }
                level.playLocalSound(x, y, z, ModSounds.of("act.liquid.acid"), SoundSource.AMBIENT,
                        0.25f + random.nextFloat() * 0.2f, 0.6f + random.nextFloat() * 0.3f, false);
            }
            if (state.isSource() && random.nextInt(70) == 0) {
                level.addParticle(new BossParticle(BossParticle.Kind.FUME, ACID_FUME, 0.7f + random.nextFloat() * 0.5f),
                        x, y + 0.15, z, 0.0, 0.012 + random.nextDouble() * 0.01, 0.0);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    /**
     * Its sight value of 46 is the largest of the constants, and its light is 0.
     */
    METHANE("liquid_methane", "liquid_methane", null,
            0xD61A3232, 0x0A2422, 46.0f, 0, 4, 1, 4) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            applier.apply(InsideBlockEffectType.EXTINGUISH);
            // Every entity inside is extinguished, but only a player without Suit.worn is frozen.
            // Non-player entities are never frozen here.
            if (entity instanceof Player player && !Suit.worn(player)) {
                applier.apply(InsideBlockEffectType.FREEZE);
            }
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            if (!state.isSource() && !state.getValue(LiquidFluid.FALLING)
                    && random.nextInt(64) == 0) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        ModSounds.of("act.liquid.flow"), SoundSource.AMBIENT, random.nextFloat() * 0.2f + 0.4f,
                        random.nextFloat() * 0.3f + 0.5f, false);
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    },
    /**
     * Shares MOLTEN_GOLD's light, flow numbers and contact effects. hot() is false for it, so
     * LiquidFluid applies the non-hot rules, and it keeps the default react, random ticks and
     * bucket sounds.
     */
    MOLTEN_IRON("molten_iron", "molten_iron", null,
            0xFFFFC46A, 0xD86A1E, 1.0f, 15, 30, 2, 2) {
        @Override
        void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
            applier.apply(InsideBlockEffectType.CLEAR_FREEZE);
            applier.apply(InsideBlockEffectType.LAVA_IGNITE);
            applier.runAfter(InsideBlockEffectType.LAVA_IGNITE, Entity::lavaHurt);
        }

        @Override
        void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
            // A single rare glint, about 1 in 160, shows only when the block above is open.
            if (random.nextInt(160) == 0 && Spills.openAbove(level, pos)) {
                level.addParticle(new BossParticle(BossParticle.Kind.MOLTEN_GLINT, 0xFFF0C8, 1.0f + random.nextFloat()),
                        pos.getX() + random.nextDouble(), pos.getY() + 1.05, pos.getZ() + random.nextDouble(), 0.0,
                        0.01 + random.nextDouble() * 0.02, 0.0);
                return;
            }
        }

        @Override
        @Nullable ParticleOptions drip() {
            return drop();
        }
    };

    private final String id;
    private final String block;
    /**
     * Null for liquids without a pipe counterpart. Decides nameKey and the of(Pipes.Fluid) lookup.
     */
    private final Pipes.@Nullable Fluid pipe;
    /**
     * ARGB with alpha in the top byte, e.g. 0xFFF6B22A. drop() reads only the low three bytes.
     */
    private final int color;
    /**
     * Given as six hex digits, so its top byte is zero.
     */
    private final int fog;
    private final float sight;
    private final int light;
    /**
     * These three go to LiquidFluid as tick delay, drop-off per spread step and slope search
     * distance.
     */
    private final int tickDelay;
    private final int dropOff;
    private final int slope;

    Liquid(final String id, final String block, final Pipes.@Nullable Fluid pipe, final int color, final int fog,
           final float sight,
           final int light, final int tickDelay, final int dropOff,
           final int slope) {
        this.id = id;
        this.block = block;
        this.pipe = pipe;
        this.color = color;
        this.fog = fog;
        this.sight = sight;
        this.light = light;
        this.tickDelay = tickDelay;
        this.dropOff = dropOff;
        this.slope = slope;
    }


    public String id() {
        return id;
    }

    public String blockName() {
        return block;
    }

    /**
     * Built from id, not from the block name: TEARS gives tears_bucket while its block is
     * tear_pool.
     */
    public String bucketName() {
        return id + "_bucket";
    }

    public Pipes.@Nullable Fluid pipe() {
        return pipe;
    }


    public int color() {
        return color;
    }

    public int fog() {
        return fog;
    }

    public float sight() {
        return sight;
    }

    public int light() {
        return light;
    }

    int tickDelay() {
        return tickDelay;
    }

    int dropOff() {
        return dropOff;
    }

    int slope() {
        return slope;
    }

    public boolean hot() {
        // True only for MOLTEN_GOLD. LiquidFluid uses it to choose the fizz-on-destroy and
        // water-replacement rules.
        return this == MOLTEN_GOLD;
    }

    public String nameKey() {
        // Pipe-linked liquids use the key ModFluids builds for their pipe fluid. Others use
        // fluid.unbound. plus id, e.g. fluid.unbound.acid.
        return pipe != null ? ModFluids.nameKey(pipe) : "fluid.unbound." + id;
    }


    /**
     * The defaults from here down do nothing or return false or null, and constants override only
     * the ones they need.
     */
    void inside(final Level level, final BlockPos pos, final Entity entity, final InsideBlockEffectApplier applier) {
    }

    boolean react(final Level level, final BlockPos pos, final BlockState touching) {
        return false;
    }

    void animate(final Level level, final BlockPos pos, final FluidState state, final RandomSource random) {
    }

    /**
     * Null means no drip particle. Every constant except HELIUM overrides this with drop().
     */
    @Nullable ParticleOptions drip() {
        return null;
    }

    // Seep particle in the liquid's colour, with every channel raised to at least 70.
    final ParticleOptions drop() {
        // Each 8-bit channel is masked out, so alpha is dropped, and lifted to at least 70.
        // METHANE 0xD61A3232 has channels 26, 50 and 50, all raised to 70, giving 0x464646.
        // MOLTEN_GOLD 0xFFF6B22A becomes 0xF6B246.
        final int tinted = Math.max(color >> 16 & 0xFF, 70) << 16
                | Math.max(color >> 8 & 0xFF, 70) << 8
                | Math.max(color & 0xFF, 70);
        return new BossParticle(BossParticle.Kind.SEEP, tinted, 2.0f);
    }

    boolean randomTicks() {
        return false;
    }

    void randomTick(final ServerLevel level, final BlockPos pos, final RandomSource random) {
    }

    public boolean evaporates() {
        return false;
    }

    public SoundEvent fillSound() {
        return SoundEvents.BUCKET_FILL;
    }

    public SoundEvent emptySound() {
        return SoundEvents.BUCKET_EMPTY;
    }


    public static @Nullable Liquid of(final Fluid fluid) {
        // Only fluids built on LiquidFluid map back; any other fluid yields null.
        return fluid instanceof LiquidFluid liquid ? liquid.liquid() : null;
    }

    public static @Nullable Liquid of(final FluidState state) {
        return of(state.getType());
    }

    public static @Nullable Liquid of(final Pipes.Fluid fluid) {
        // Scans the constants in declaration order and returns the first with that pipe. The four
        // linked pipe fluids are distinct, and a pipe fluid with no linked liquid gives null.
        for (final Liquid liquid : values()) {
            if (liquid.pipe == fluid) {
                return liquid;
            }
        }
        return null;
    }

    /**
     * Plain RGB particle tints used inside the constant bodies above.
     */
    private static final int GOLD_SPLASH = 0xFFC23C;
    private static final int GOLD_GLINT = 0xFFE89A;
    private static final int ACID_GLOW = 0xC8F03C;
    private static final int ACID_FUME = 0xDCEC8A;
}
