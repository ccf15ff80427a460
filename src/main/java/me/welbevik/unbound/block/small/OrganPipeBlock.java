package me.welbevik.unbound.block.small;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** An organ pipe tuned to one of four notes, sounding when the song reaches its note. */
public final class OrganPipeBlock extends Block {
    public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 3);
    /** The order in which notes 0-3 are played. */
    public static final int[] SONG = {1, 3, 0, 2};
    public static final int BEAT = 30;
    public static final int REST = 110;
    /**
     * 4 × 30 + 110 = 230 ticks per cycle.
     */
    public static final int CYCLE = SONG.length * BEAT + REST;

    public OrganPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NOTE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NOTE);
    }

    /** Ticks into the current beat if the song is playing this note now, else -1. */
    public static int playing(long gameTime, int note) {
        long t = Math.floorMod(gameTime, CYCLE);
        int beat = (int) (t / BEAT);
        // Example: gameTime 235 gives t = 5, which is beat 0 and note 1, so note 1 returns 5. t =
        // 130 gives beat 4, which is in the rest, so every note returns -1.
        return beat < SONG.length && SONG[beat] == note ? (int) (t - beat * (long) BEAT) : -1;
    }
}
