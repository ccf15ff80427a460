/*
 * Runs a step-on sequence puzzle whose plates are found by group, with each plate's lit or dark
 * look held as a separate block variant that Puzzles.swap replaces, rather than as block state. A
 * player stepping a dark plate lights it only when its order equals the number of plates already
 * lit in the first copy of the group. Lighting the last plate opens the gate through Puzzles.open.
 * A wrong step darkens every lit plate, limited by the lastFail tick kept on the plate entities.
 * Standing on a lit plate while the whole row is lit re-runs the opening every 40 ticks.
 */
package me.welbevik.unbound.block.dungeon;

import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plate of the unlocking sequence. Stepping dark plates in ascending {@code order} lights them.
 * Stepping a plate out of order snuffs every plate lit so far, so the whole row has to be
 * relearned. Lighting the final plate opens every copy of the gate.
 */
public class RunePlateBlock extends Block implements EntityBlock {
    /**
     * Passed back to ModBlocks.runePlate on every swap, so a plate keeps its glyph when it turns
     * lit or dark.
     */
    private final int glyph;
    /**
     * Fixed per block instance, because a plate changes between lit and dark only by having its
     * block replaced.
     */
    private final boolean lit;

    public RunePlateBlock(int glyph, boolean lit, BlockBehaviour.Properties properties) {
        super(properties);
        this.glyph = glyph;
        this.lit = lit;
    }

    public int glyph() {
        return glyph;
    }

    public boolean lit() {
        return lit;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PuzzleBlockEntity(pos, state);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        super.stepOn(level, pos, state, entity);
        // Only players count, and only on the server; other entities and the client level do
        // nothing.
        if (!(entity instanceof Player) || !(level instanceof ServerLevel server)) {
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof PuzzleBlockEntity plate)) {
            return;
        }

        String group = plate.group();
        if (lit) {
            // While the whole row stays lit, standing on it re-triggers the opening every 40 ticks.
            if (server.getGameTime() % 40L == 0L) {
                List<Puzzles.Copy> copies = copies(server, pos, group);
                // Only the first copy's plates are checked, and every one of them must be a lit
                // variant before Puzzles.open is called with true.
                if (copies.getFirst().blocks().stream().allMatch(RunePlateBlock::glowing)) {
                    Puzzles.open(server, pos, group, copies, true);
                }
            }
            return;
        }

        List<Puzzles.Copy> copies = copies(server, pos, group);
        List<PuzzleBlockEntity> plates = copies.getFirst().blocks();
        // This local shadows the field from here down; block.lit in the reset loop reads the other
        // plate's field.
        int lit = 0;
        for (PuzzleBlockEntity each : plates) {
            if (glowing(each)) {
                lit++;
            }
        }

        // Orders are expected to run 0, 1, 2 and so on: with two plates lit, only the plate of
        // order 2 is next, and stepping any other dark plate is a misstep.
        if (plate.order() == lit) {
            Puzzles.swap(server, pos, ModBlocks.runePlate(this.glyph, true));
            // Pitch rises with progress: 0.7 for the first plate, 0.85 for the second, 1.0 for the
            // third.
            server.playSound(null, pos, ModSounds.of("act.dungeon.plate"), SoundSource.BLOCKS,
                    1.0F, 0.7F + 0.15F * lit);
            DungeonFx.outline(server, pos, 1.06D, 0.55D, 10, 0.9F, 0.025D);
            DungeonFx.emit(server, DungeonFx.particle(server, BossParticle.Kind.SPARK, 1.0F),
                    pos.getX() + 0.5D, pos.getY() + 1.15D, pos.getZ() + 0.5D,
                    6, 0.22D, 0.08D, 0.22D, 0.05D);
            // The count was taken before the swap, so lit + 1 includes this plate: with three
            // plates, stepping the one of order 2 gives 3 >= 3 and opens the gate.
            if (lit + 1 >= plates.size()) {
                Puzzles.open(server, pos, group, copies, false);
            }
            return;
        }

        // Out of order: every plate already lit goes dark again.
        if (server.getGameTime() < plate.lastFail + 20L) {
            return; // Cooldown so one misstep doesn't reset the row over and over.
        }
        plate.lastFail = server.getGameTime();
        boolean any = false;
        for (PuzzleBlockEntity each : plates) {
            if (each.getBlockState().getBlock() instanceof RunePlateBlock block && block.lit) {
                any = true;
                BlockPos at = each.getBlockPos();
                // Stamping the swapped-in plates with the same tick means a step onto a freshly
                // darkened plate that isn't next is also ignored for 20 ticks.
                PuzzleBlockEntity reset = Puzzles.swap(server, at, ModBlocks.runePlate(block.glyph, false));
                if (reset != null) {
                    reset.lastFail = server.getGameTime();
                }
                int ash = DungeonFx.ash(server);
                DungeonFx.emit(server, new BossParticle(BossParticle.Kind.FUME, ash, 0.8F),
                        at.getX() + 0.5D, at.getY() + 1.25D, at.getZ() + 0.5D,
                        3, 0.20D, 0.06D, 0.20D, 0.012D);
                DungeonFx.emit(server, new BossParticle(BossParticle.Kind.ASH, ash, 1.2F),
                        at.getX() + 0.5D, at.getY() + 1.35D, at.getZ() + 0.5D,
                        6, 0.32D, 0.14D, 0.32D, 0.02D);
            }
        }
        // The reset sound plays once, at the stepped plate, and only if at least one plate went
        // dark.
        if (any) {
            server.playSound(null, pos, ModSounds.of("act.dungeon.plate.reset"), SoundSource.BLOCKS, 1.0F, 0.6F);
        }
    }

    /**
     * Searches out to 64 for plates of this group and splits them into copies; callers use only
     * the first copy's list.
     */
    private static List<Puzzles.Copy> copies(ServerLevel level, BlockPos from, String group) {
        return Puzzles.copies(level,
                Puzzles.find(level, from, group, block -> block instanceof RunePlateBlock, 64), from);
    }

    /**
     * Reads the block now at the entity's position, so a plate counts as lit only while its
     * current variant is the lit one.
     */
    private static boolean glowing(PuzzleBlockEntity plate) {
        return plate.getBlockState().getBlock() instanceof RunePlateBlock block && block.lit;
    }
}
