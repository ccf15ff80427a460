/*
 * A block entity for display fixtures that reports which Boarding fixture its block stands for.
 */
package me.welbevik.unbound.block.aboard;

import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.space.aboard.Boarding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DeckConsoleBlockEntity extends BlockEntity {
    public DeckConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DECK_CONSOLE.get(), pos, state);
    }

    /**
     * Reads the fixture from the current block; if the state no longer belongs to a
     * DeckFixtureBlock it falls back to CHART instead of failing.
     */
    public Boarding.Fixture fixture() {
        return getBlockState().getBlock() instanceof DeckFixtureBlock deck ? deck.fixture() : Boarding.Fixture.CHART;
    }
}
