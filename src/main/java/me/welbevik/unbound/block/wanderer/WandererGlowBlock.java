package me.welbevik.unbound.block.wanderer;

import me.welbevik.unbound.client.space.WandererFx;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A glowing block whose client-side surface effect, drawn by {@code WandererFx},
 * depends on its glow kind.
 */
public class WandererGlowBlock extends Block {

    /** The kind of glow; its ordinal picks the effect in {@code WandererFx}. */
    public enum Glow { GLIMMER, EMBER, GLINT, THAW }

    private final Glow glow;

    public WandererGlowBlock(Glow glow, BlockBehaviour.Properties properties) {
        super(properties);
        this.glow = glow;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos,
                            RandomSource random) {
        // The ordinal is passed on, so reordering or inserting Glow constants changes the effect
        // that every existing block draws.
        WandererFx.surface(glow.ordinal(), level, pos, random);
    }
}
