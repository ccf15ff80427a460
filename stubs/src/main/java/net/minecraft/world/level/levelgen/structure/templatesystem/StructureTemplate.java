// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved block layout and its placement.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** One block of a template, at its position inside the template. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** Reads a template file's size, palette and blocks. */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        // This reads only the single palette key and ignores blockGetter. The game also reads a
        // palettes list of alternative palettes and the template's entities.
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        List<BlockState> states = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty("palette")) {
            states.add(BlockState.CODEC.parse(NbtOps.INSTANCE, entry).result().orElse(Blocks.AIR.defaultBlockState()));
        }
        blocks.clear();
        for (Tag entry : tag.getListOrEmpty("blocks")) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    states.get(block.getIntOr("state", 0)), block.getCompound("nbt").orElse(null)));
        }
    }

    public Vec3i getSize() {
        return size;
    }

    public Vec3i getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }

    /** The template's blocks of one kind, moved to where the settings place them from the origin. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                BlockPos at = calculateRelativePosition(settings, info.pos()).offset(origin);
                found.add(new StructureBlockInfo(at, info.state(), info.nbt()));
            }
        }
        return found;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Mirrors, then rotates a position about the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** The box the template covers placed at the origin: its corners mirrored and rotated about the pivot as its blocks are. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos far = new BlockPos(Math.max(size.getX() - 1, 0), Math.max(size.getY() - 1, 0), Math.max(size.getZ() - 1, 0));
        return new BoundingBox(calculateRelativePosition(settings, BlockPos.ZERO))
                .encapsulate(new BoundingBox(calculateRelativePosition(settings, far)))
                .moved(origin.getX(), origin.getY(), origin.getZ());
    }

    /** Sets each template block into the level, through the settings' processors, and loads its data into its block entity. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        // Each block goes through the processors one at a time. Unlike the game, this skips
        // keeping liquid in waterloggable blocks, updating neighbour shapes and spawning the
        // template's entities.
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(origin);
            StructureBlockInfo placed = new StructureBlockInfo(at, info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (placed == null) {
                    break;
                }
                placed = processor.processBlock(level, origin, pivot, info, placed, settings);
            }
            if (placed != null && (settings.getBoundingBox() == null || settings.getBoundingBox().isInside(at))) {
                level.setBlock(at, placed.state(), flags);
                BlockEntity blockEntity = placed.nbt() == null ? null : level.getBlockEntity(at);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(placed.nbt(), level.registryAccess());
                }
            }
        }
        return true;
    }
}
