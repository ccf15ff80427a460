/*
 * A client-side decoration block with no model, outline or collision, whose MOOD state selects a
 * pattern of particles and sounds that animateTick emits around the block centre. Every emission
 * goes through add, which spawns a BossParticle with a kind, colour and scale, or through sound,
 * which plays a local ambient sound. Moods use either the fixed colour constants or
 * DungeonFx.accent(level) blended toward white. The static enabled flag and a nearest-player
 * distance test gate each call before the mood switch runs.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible block without shape or collision that emits ambient particles and sounds according to its mood.
 * It lets skylight through and can always be replaced.
 */
public final class AmbienceBlock extends Block {
    /**
     * Each constant selects one branch of the switch in animateTick. Its serialized name is the
     * value written for the mood property of the block state.
     */
    public enum Mood implements StringRepresentable {
        MOTES("motes"), DUST("dust"), DRIP("drip"), STEAM("steam"), SPARKS("sparks"),
        GLINT("glint"), EMBERS("embers"), MIST("mist"), WISPS("wisps"), RUNES("runes"),
        BOLT("bolt"), ORBIT("orbit");

        private final String name;
        Mood(String name) { this.name = name; }

        @Override public String getSerializedName() { return name; }
    }

    /**
     * Registered in createBlockStateDefinition, and MOTES is the default state.
     */
    public static final EnumProperty<Mood> MOOD = EnumProperty.create("mood", Mood.class);

    /**
     * Master switch. Off = no mood emits anything.
     */
    public static volatile boolean enabled = true;

    // Fixed colours of the moods that don't use the dungeon accent.
    private static final int WARM = 0xFFE9BE;
    /**
     * Colours are 0xRRGGBB values passed straight to BossParticle.
     */
    private static final int DUST_GREY = 0xC9C7C2;
    private static final int CONDENSATE = 0xBFE4FF;
    private static final int STEAM_WHITE = 0xE6EEF8;
    private static final int SPARK_ORANGE = 0xFFB040;
    private static final int EMBER_RED = 0xFF8A3C;
    private static final int MIST_BLUE = 0x7F8FB2;

    public AmbienceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(MOOD, Mood.MOTES));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOOD);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // An empty shape gives no outline or hit box, so the block can't be targeted.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        // Entities and players pass through it freely.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No model is drawn, so only the particles emitted below make it visible.
        return RenderShape.INVISIBLE;
    }

    // Lets skylight pass straight through.
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    // Full brightness, so it casts no ambient-occlusion shade.
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter getter, BlockPos pos) {
        return 1.0F;
    }

    // Any placement may replace it.
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return true;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Checked on every call. Being volatile, a change made on another thread takes effect at
        // once.
        if (!enabled) return;
        // All offsets below are measured from the centre of the block.
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;

        // LOD: beyond 18 blocks from the nearest player every emitter skips half of its calls.
        Player viewer = level.getNearestPlayer(x, y, z, 48, false);
        // A player more than 48 blocks away is not found, and no player counts as far. A player 20
        // blocks off gives 400 > 324 and is far.
        boolean far = viewer == null || viewer.distanceToSqr(x, y, z) > 18 * 18;
        // When far, half of all calls return here. STEAM, EMBERS, MIST, BOLT and ORBIT also thin
        // out or dim further on their own.
        if (far && random.nextBoolean()) return;

        switch (state.getValue(MOOD)) {
            // The square root of a uniform value spreads motes evenly over a disc of radius 1.35
            // rather than bunching them at the centre. The vertical drift (r - 0.6) * 0.004 lies
            // in -0.0024..0.0016, so it leans slightly downward.
            case MOTES -> {
                for (int i = 0; i < 3; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double radius = Math.sqrt(random.nextDouble()) * 1.35;
                    add(level, BossParticle.Kind.SPECK, WARM, 0.8F + random.nextFloat() * 0.6F,
                            x + Math.cos(angle) * radius, y - random.nextDouble() * 4.2, z + Math.sin(angle) * radius,
                            (random.nextDouble() - 0.5) * 0.006, (random.nextDouble() - 0.6) * 0.004, (random.nextDouble() - 0.5) * 0.006);
                }
            }
            case DUST -> {
                // Sparse falling grey.
                int count = 2 + random.nextInt(3);
                for (int i = 0; i < count; i++) {
                    add(level, BossParticle.Kind.SILT, DUST_GREY, 0.9F + random.nextFloat() * 0.5F,
                            x + (random.nextDouble() - 0.5) * 0.35, y + 0.3 - random.nextDouble() * 0.4, z + (random.nextDouble() - 0.5) * 0.35,
                            (random.nextDouble() - 0.5) * 0.004, -0.02, (random.nextDouble() - 0.5) * 0.004);
                }
                // A quiet sand step plays on roughly 1 call in 9.
                if (random.nextInt(9) == 0)
                    sound(level, x, y, z, ModSounds.layer(SoundEvents.SAND_STEP), 0.12F, 0.6F + random.nextFloat() * 0.3F, random);
            }
            case DRIP -> {
                // Two calls in three drip. The sound comes from 3 blocks below, as if the drop
                // landed there, on 1 in 4 of those drips, which is about 1 call in 6.
                if (random.nextInt(3) != 0) {
                    add(level, BossParticle.Kind.DRIP, CONDENSATE, 1.0F,
                            x + (random.nextDouble() - 0.5) * 0.5, y + 0.35, z + (random.nextDouble() - 0.5) * 0.5,
                            0, -0.01, 0);
                    if (random.nextInt(4) == 0)
                        sound(level, x, y - 3, z, ModSounds.layer(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER), 0.35F, 0.9F + random.nextFloat() * 0.3F, random);
                }
            }
            case STEAM -> {
                // When far, the count is halved on top of the early return above.
                int count = far ? 1 : 2;
                for (int i = 0; i < count; i++) {
                    add(level, BossParticle.Kind.WISP, STEAM_WHITE, 0.45F + random.nextFloat() * 0.35F,
                            x + (random.nextDouble() - 0.5) * 0.6, y - 0.3, z + (random.nextDouble() - 0.5) * 0.6,
                            (random.nextDouble() - 0.5) * 0.01, 0.035 + random.nextDouble() * 0.03, (random.nextDouble() - 0.5) * 0.01);
                }
                if (random.nextInt(10) == 0)
                    sound(level, x, y, z, ModSounds.layer(SoundEvents.FIRE_EXTINGUISH), 0.08F, 1.6F + random.nextFloat() * 0.3F, random);
            }
            case SPARKS -> {
                // One call in three makes a burst of 4 to 8 cinders thrown radially with upward
                // speed, plus a flash and a click.
                if (random.nextInt(3) == 0) {
                    int count = 4 + random.nextInt(5);
                    for (int i = 0; i < count; i++) {
                        double angle = random.nextDouble() * Math.PI * 2;
                        double speed = 0.05 + random.nextDouble() * 0.09;
                        add(level, BossParticle.Kind.CINDER, SPARK_ORANGE, 0.8F + random.nextFloat() * 0.6F,
                                x, y, z, Math.cos(angle) * speed, 0.06 + random.nextDouble() * 0.12, Math.sin(angle) * speed);
                    }
                    add(level, BossParticle.Kind.SPARK, 0xFFE2A0, 0.9F, x, y, z, 0, 0, 0);
                    sound(level, x, y, z, ModSounds.layer(SoundEvents.COPPER_BULB_TURN_OFF), 0.25F, 1.6F + random.nextFloat() * 0.4F, random);
                }
            }
            case GLINT -> {
                // The tint runs from the accent toward white by up to 50%, so each glint varies in
                // paleness.
                int accent = DungeonFx.accent(level);
                int count = 1 + random.nextInt(2);
                for (int i = 0; i < count; i++) {
                    add(level, BossParticle.Kind.GLEAM, Rgb.lerp(accent, 0xFFFFFF, random.nextFloat() * 0.5F), 0.7F + random.nextFloat() * 0.6F,
                            x + (random.nextDouble() - 0.5) * 2.6, y + (random.nextDouble() - 0.5) * 2.2, z + (random.nextDouble() - 0.5) * 2.6,
                            0, 0.002, 0);
                }
                if (random.nextInt(14) == 0)
                    sound(level, x, y, z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.35F, 0.8F + random.nextFloat() * 0.5F, random);
            }
            case EMBERS -> {
                // When far, nextInt(1) is always 0, so exactly one ember rises; when near, 1 to 3
                // rise.
                int count = 1 + random.nextInt(far ? 1 : 3);
                for (int i = 0; i < count; i++) {
                    add(level, BossParticle.Kind.EMBER, EMBER_RED, 0.6F + random.nextFloat() * 0.5F,
                            x + (random.nextDouble() - 0.5) * 0.8, y - 0.2, z + (random.nextDouble() - 0.5) * 0.8,
                            (random.nextDouble() - 0.5) * 0.01, 0.02 + random.nextDouble() * 0.03, (random.nextDouble() - 0.5) * 0.01);
                }
            }
            case MIST -> {
                // One puff per call, none at all at distance.
                if (far) return;
                add(level, BossParticle.Kind.MIST, MIST_BLUE, 0.9F + random.nextFloat() * 0.8F,
                        x + (random.nextDouble() - 0.5) * 3.0, y - 0.3 + random.nextDouble() * 0.4, z + (random.nextDouble() - 0.5) * 3.0,
                        (random.nextDouble() - 0.5) * 0.01, 0, (random.nextDouble() - 0.5) * 0.01);
            }
            case WISPS -> {
                // Half of all calls emit a single accent flicker drifting slowly upward.
                if (random.nextInt(2) == 0) {
                    int accent = DungeonFx.accent(level);
                    add(level, BossParticle.Kind.FLICKER, Rgb.lerp(accent, 0xFFFFFF, 0.25F), 0.8F + random.nextFloat() * 0.6F,
                            x + (random.nextDouble() - 0.5) * 2.0, y + (random.nextDouble() - 0.5) * 1.2, z + (random.nextDouble() - 0.5) * 2.0,
                            (random.nextDouble() - 0.5) * 0.012, 0.004 + random.nextDouble() * 0.006, (random.nextDouble() - 0.5) * 0.012);
                }
            }
            case RUNES -> {
                // Runes rising from a ring below the block, plus an accent speck each call.
                int accent = DungeonFx.accent(level);
                // A rune also needs Quality.particle(random) to pass, on top of the 1-in-2 roll.
                // It spawns on a radius-1.2 ring 1.5 below the centre and rises.
                if (random.nextInt(2) == 0 && Quality.particle(random)) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    add(level, BossParticle.Kind.RUNE, accent, 0.45F + random.nextFloat() * 0.25F,
                            x + Math.cos(angle) * 1.2, y - 1.5, z + Math.sin(angle) * 1.2,
                            0, 0.025 + random.nextDouble() * 0.02, 0);
                }
                // This speck is emitted on every call that reaches RUNES, regardless of the rune
                // roll.
                add(level, BossParticle.Kind.SPECK, Rgb.lerp(accent, 0xFFFFFF, 0.4F), 1.2F,
                        x + (random.nextDouble() - 0.5) * 2.5, y - random.nextDouble() * 3.0, z + (random.nextDouble() - 0.5) * 2.5,
                        0, 0.01, 0);
            }
            case BOLT -> {
                // A bolt from below the first solid block above (at most 14 up) down to this block,
                // converging on the centre near the bottom, with a flash, cinders and a clap.
                if (random.nextInt(2) != 0) return;
                // surface ends at the first offset whose block has a collision shape, or at 14. A
                // solid block 5 above gives surface = 5 and a top at y + 4.5; a clear column gives
                // 14.
                int surface = 1;
                BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
                while (surface < 14 && level.getBlockState(probe.setWithOffset(pos, 0, surface, 0))
                        .getCollisionShape(level, probe).isEmpty()) surface++;
                int bolt = Rgb.lerp(DungeonFx.accent(level), 0xFFFFFF, 0.7F);
                // The step between bolt points doubles when far, which roughly halves the particle
                // count.
                double sway = far ? 0.6 : 0.3;
                double bx = x + (random.nextDouble() - 0.5) * 1.6;
                double bz = z + (random.nextDouble() - 0.5) * 1.6;
                // When surface is 1, the loop runs once, at y + 0.5.
                for (double py = y + surface - 0.5; py > y; py -= sway) {
                    // toRoot is 1 more than 3 blocks above the centre and falls linearly to 0. At
                    // py = y + 1.5 it is 0.5, so the offset from centre halves and the jitter
                    // shrinks to ±0.1125, pulling the bolt onto the block.
                    double toRoot = Math.min(1.0, (py - y) / 3.0);
                    bx = x + (bx - x) * toRoot + (random.nextDouble() - 0.5) * 0.45 * toRoot;
                    bz = z + (bz - z) * toRoot + (random.nextDouble() - 0.5) * 0.45 * toRoot;
                    add(level, BossParticle.Kind.BOLT, bolt, 2.0F + random.nextFloat() * 0.9F,
                            bx, py, bz, 0, 0, 0);
                }
                // The flash and the five cinders below all start at the block centre, where the
                // bolt ends.
                add(level, BossParticle.Kind.SPARK, 0xFFFFFF, 3.0F, x, y, z, 0, 0, 0);
                for (int i = 0; i < 5; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    add(level, BossParticle.Kind.CINDER, bolt, 0.8F + random.nextFloat() * 0.5F,
                            x, y, z, Math.cos(a) * 0.1, 0.05 + random.nextDouble() * 0.1, Math.sin(a) * 0.1);
                }
                // When far, the clap is quieter, at 0.12 instead of 0.3.
                sound(level, x, y, z, ModSounds.layer(SoundEvents.LIGHTNING_BOLT_IMPACT),
                        far ? 0.12F : 0.3F, 1.3F + random.nextFloat() * 0.5F, random);
            }
            case ORBIT -> {
                // Two rings of accent motes spinning around the block: a horizontal one and a
                // smaller vertical one in the X-Y plane.
                int accent = DungeonFx.accent(level);
                // Driving the angle from game time keeps all viewers and calls in phase. At 0.11
                // rad per tick, one turn takes about 57 ticks.
                double spin = level.getGameTime() * 0.11;
                int count = far ? 6 : 12;
                for (int i = 0; i < count; i++) {
                    // Motes are evenly spaced: 30° apart near, 60° apart far.
                    double angle = spin + i * (Math.PI * 2) / count;
                    double cos = Math.cos(angle), sin = Math.sin(angle);
                    // The velocity (-sin, cos) is tangent to the radius-1.7 ring, so each mote
                    // drifts along the direction of spin.
                    add(level, BossParticle.Kind.GLEAM, Rgb.lerp(accent, 0xFFFFFF, 0.45F), 0.9F,
                            x + cos * 1.7, y, z + sin * 1.7, -sin * 0.045, 0, cos * 0.045);
                    // Every second index also feeds the vertical ring of radius 1.1, giving 6
                    // motes near and 3 far. Its velocity (sin, -cos) is also tangent to that ring.
                    if (i % 2 == 0)
                        add(level, BossParticle.Kind.GLEAM, Rgb.lerp(accent, 0xFFFFFF, 0.75F), 0.7F,
                                x + cos * 1.1, y + sin * 1.1, z, sin * 0.035, -cos * 0.035, 0);
                }
            }
        }
    }

    private static void add(Level level, BossParticle.Kind kind, int color, float scale,
                            double px, double py, double pz, double vx, double vy, double vz) {
        // Every particle from this block is a BossParticle; kind, colour and scale fully describe
        // its look.
        level.addParticle(new BossParticle(kind, color, scale), false, false, px, py, pz, vx, vy, vz);
    }

    private static void sound(Level level, double x, double y, double z, SoundEvent sound, float volume, float pitch, RandomSource random) {
        // Played with playLocalSound, so the sound comes out of this client only, under the
        // ambient volume category.
        level.playLocalSound(x, y, z, sound, SoundSource.AMBIENT, volume, pitch, false);
    }
}
