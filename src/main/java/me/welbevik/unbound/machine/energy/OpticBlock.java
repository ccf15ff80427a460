/*
 * A relay block with a fixed two-part shape, whose Kind fixes how many beams it has, how far they
 * reach and the point they start from. MIRROR has 2 beams with reach 16, PRISM has 4 with reach
 * 12, and both use the same centre.
 */
package me.welbevik.unbound.machine.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An optic relay block of a given kind
 */
public class OpticBlock extends RelayBlock {
    /**
     * In sixteenths of a block, this is an 8 by 8 base 3 high plus a 6 by 6 column rising to 14.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(4, 0, 4, 12, 3, 12),
            Block.box(5, 3, 5, 11, 14, 11)
    );
    private final Kind kind;

    public OpticBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(false, properties);
        this.kind = kind;
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public enum Kind {
        /**
         * A centre y of 0.625 is 10/16, inside the column that spans 3/16 to 14/16.
         */
        MIRROR(2, 16, new Vec3(0.5, 0.625, 0.5)),
        PRISM(4, 12, new Vec3(0.5, 0.625, 0.5));

        private final int beams;
        private final double reach;
        private final Vec3 centre;

        Kind(int beams, double reach, Vec3 centre) {
            this.beams = beams;
            this.reach = reach;
            this.centre = centre;
        }

        public int beams() {
            return this.beams;
        }

        public double reach() {
            return this.reach;
        }

        public Vec3 centre() {
            return this.centre;
        }
    }
}
