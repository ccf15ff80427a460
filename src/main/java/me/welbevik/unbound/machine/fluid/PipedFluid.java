/*
 * A fluid kind that exists only as a stored colour and gas flag: its overrides give it no bucket
 * (the air item), no world block (the air state), zero flow, tick delay, height and explosion
 * resistance, and an empty shape. Every state reports itself as a full source, and any other fluid
 * may replace it.
 */
package me.welbevik.unbound.machine.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid that only lives in pipes: it has no bucket, no block, no flow and no shape in the world. */
public class PipedFluid extends Fluid {

    private final int color;
    private final boolean gas;

    public PipedFluid(int color, boolean gas) {
        this.color = color;
        this.gas = gas;
    }

    public int color() {
        return color;
    }

    public boolean gas() {
        return gas;
    }

    @Override
    public Item getBucket() {
        return Items.AIR;
    }

    @Override
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid other, Direction dir) {
        // Replacement is allowed in every case, for any other fluid and from any direction.
        return true;
    }

    @Override
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        return Vec3.ZERO;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return 0;
    }

    @Override
    protected float getExplosionResistance() {
        return 0;
    }

    @Override
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return 0;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean isSource(FluidState state) {
        return true;
    }

    @Override
    public int getAmount(FluidState state) {
        // 8 is the largest amount a Minecraft fluid state carries, so each state reads as a full
        // source, matching isSource.
        return 8;
    }

    @Override
    public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }
}
