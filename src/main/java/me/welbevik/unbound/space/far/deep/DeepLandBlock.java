/*
 * Ground block of the deep places whose behaviour comes from a Kind fixed at construction. On the
 * client, animateTick rolls a per-kind chance and picks a face. If that face opens onto air, it
 * places one tinted BossParticle just outside it. On the server, MELT hurts and ignites whatever
 * stands on it, and a player break runs the normal Block handling before DeepWork.broken is
 * called.
 */
package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Блок глубинных земель: пускает частицы по своему виду, расплав жжёт
 * наступивших.
 */
public class DeepLandBlock extends Block {

    public enum Kind { SEAM, MELT, BASALT, ASH, SNOW }

    private final Kind kind;

    public DeepLandBlock(Kind kind, BlockBehaviour.Properties props) {
        super(props);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Редкие частицы у свободной грани; расплав, пепел и снег пускают их
     * только вверх.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The odds are 1 in chance per animation tick. SEAM sparkles often (1 in 5) and ASH rarely
        // (1 in 90).
        int chance = switch (kind) {
            case SEAM -> 5;
            case MELT -> 24;
            case BASALT -> 50;
            case ASH -> 90;
            case SNOW -> 36;
        };
        // Both the random roll and the Quality.particle check must pass before any particle is
        // placed.
        if (random.nextInt(chance) != 0 || !Quality.particle(random)) {
            return;
        }
        // MELT, ASH and SNOW emit only from the top face, while SEAM and BASALT use one of the six
        // faces at random.
        Direction face = kind == Kind.MELT || kind == Kind.ASH || kind == Kind.SNOW
                ? Direction.UP
                : Direction.getRandom(random);
        // A covered face ends the tick, and no other face is tried.
        if (!level.getBlockState(pos.relative(face)).isAir()) {
            return;
        }
        // Each coordinate starts at the block centre and moves 0.56 along the face normal, which
        // puts the particle 0.06 outside the surface. It then spreads up to half a block along the
        // two axes lying in the face. For UP, y = pos.y + 1.06, while x and z are scattered across
        // the top.
        double x = pos.getX() + 0.5 + face.getStepX() * 0.56 + (face.getStepX() == 0 ? random.nextDouble() - 0.5 : 0);
        double y = pos.getY() + 0.5 + face.getStepY() * 0.56 + (face.getStepY() == 0 ? random.nextDouble() - 0.5 : 0);
        double z = pos.getZ() + 0.5 + face.getStepZ() * 0.56 + (face.getStepZ() == 0 ? random.nextDouble() - 0.5 : 0);
        // MELT embers rise at 0.05 to 0.10 per tick, ASH starts 0.4 higher, BASALT sparks stay
        // still, and SEAM picks one of two colours per particle.
        switch (kind) {
            case SEAM -> level.addParticle(
                    new BossParticle(BossParticle.Kind.GLEAM,
                            random.nextBoolean() ? 0xFFD070 : 0xD0A0FF),
                    x, y, z, 0, 0.01, 0);
            case MELT -> level.addParticle(new BossParticle(BossParticle.Kind.EMBER, 0xFF9A40),
                    x, y, z, 0, 0.05 + random.nextDouble() * 0.05, 0);
            case BASALT -> level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFF8A3C),
                    x, y, z, 0, 0, 0);
            case ASH -> level.addParticle(new BossParticle(BossParticle.Kind.ASH, 0xC8C8D8),
                    x, y + 0.4, z, 0, 0.02, 0);
            case SNOW -> level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0xFFE8C0),
                    x, y, z, 0, 0.01, 0);
        }
    }

    /** Расплав обжигает и поджигает всех, кто не стоек к огню. */
    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (kind == Kind.MELT && level instanceof ServerLevel server
                && entity instanceof LivingEntity living && !living.fireImmune()) {
            // Only on the server, only for MELT, and only for living entities that are not fire
            // immune: 2 damage from the hot floor source and then 3 seconds of fire, on every
            // stepOn call.
            living.hurtServer(server, server.damageSources().hotFloor(), 2.0f);
            living.igniteForSeconds(3);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
            @Nullable BlockEntity entity, ItemStack tool) {
        // The base break handling runs first, and only then is DeepWork told about the broken
        // block and the player.
        super.playerDestroy(level, player, pos, state, entity, tool);
        DeepWork.broken(level, player, null, pos, state);
    }
}
