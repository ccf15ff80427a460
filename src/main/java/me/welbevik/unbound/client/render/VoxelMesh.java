package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block states arranged in a small grid, baked once into per-layer lists of
 * quads and replayed through {@link #submit} with per-face shading.
 *
 * <p>Faces are culled against the full neighbour grid: a face is kept only when
 * the neighbouring cell is air or does not occlude, so faces bordering empty
 * interior slots still show.
 */
public final class VoxelMesh {

    /** The state at a grid cell. */
    @FunctionalInterface
    public interface Cells {
        BlockState at(int x, int y, int z);
    }

    /**
     * The offsets are grid cell indices; submit multiplies them by scale.
     */
    private record Voxel(int dx, int dy, int dz, List<BakedQuad> quads) {}

    public final String key;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    /** World-unit edge length of one voxel: 1 for a full-fidelity mesh, 2 for a coarse one. */
    public final float scale;

    private final Map<ChunkSectionLayer, List<Voxel>> layers = new EnumMap<>(ChunkSectionLayer.class);
    private int quads;

    /**
     * Cells is probed one step outside the grid for every face, so it must return a state rather
     * than fail for indices from -1 up to size.
     */
    private VoxelMesh(String key, int sizeX, int sizeY, int sizeZ, float scale, Cells cells) {
        this.key = key;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.scale = scale;

        RandomSource random = RandomSource.create();
        List<BlockStateModelPart> parts = new ArrayList<>();
        BlockStateModelSet models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();

        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState state = cells.at(x, y, z);
                    if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
                    BlockStateModel model = models.get(state);

                    // Seed per slot so the chosen model variant is stable for a given position.
                    parts.clear();
                    // The seed uses grid coordinates, so a coarse mesh picks variants from its own
                    // reduced positions.
                    random.setSeed((x * 3129871L ^ z * 116129781L ^ y) * 25214903917L);
                    model.collectParts(random, parts);

                    List<BakedQuad> quads = new ArrayList<>();
                    for (Direction side : Direction.values()) {
                        // Neighbours are taken from the same grid, never from a world, so the
                        // result depends only on the cells passed in.
                        BlockState neighbour = cells.at(x + side.getStepX(), y + side.getStepY(), z + side.getStepZ());
                        if (neighbour.isAir() || !neighbour.canOcclude()) {
                            for (BlockStateModelPart part : parts) quads.addAll(part.getQuads(side));
                        }
                    }
                    // Quads with no cull face are added whatever the neighbours are.
                    for (BlockStateModelPart part : parts) quads.addAll(part.getQuads(null));

                    // A block whose quads span several layers becomes one Voxel in each of those
                    // layers.
                    Map<ChunkSectionLayer, List<BakedQuad>> byLayer = new EnumMap<>(ChunkSectionLayer.class);
                    for (BakedQuad quad : quads) {
                        byLayer.computeIfAbsent(quad.materialInfo().layer(), k -> new ArrayList<>()).add(quad);
                    }
                    for (var entry : byLayer.entrySet()) {
                        layers.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                            .add(new Voxel(x, y, z, entry.getValue()));
                        // The total counts the quads in all layers.
                        this.quads += entry.getValue().size();
                    }
                }
            }
        }
    }

    /** Full-fidelity mesh: one voxel per grid cell. */
    public static VoxelMesh of(String key, int sizeX, int sizeY, int sizeZ, Cells cells) {
        return new VoxelMesh(key, sizeX, sizeY, sizeZ, 1f, (x, y, z) -> {
            // Out-of-range cells read as air, so faces on the outer boundary of the grid are kept
            // when the constructor probes one cell past each edge.
            if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return Blocks.AIR.defaultBlockState();
            return cells.at(x, y, z);
        });
    }

    /**
     * Coarse mesh: one voxel per 2x2x2 block of cells, each the most common
     * non-air state of its block. Halves every edge of the grid.
     */
    public static VoxelMesh coarse(String key, int sizeX, int sizeY, int sizeZ, Cells cells) {
        // Rounds up so an odd edge keeps its last partial block; for example, sizeX 5 gives 3
        // coarse cells.
        int cx = (sizeX + 1) / 2;
        int cy = (sizeY + 1) / 2;
        int cz = (sizeZ + 1) / 2;
        BlockState[] reduced = new BlockState[cx * cy * cz];
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = 0; y < cy; y++) {
            for (int z = 0; z < cz; z++) {
                for (int x = 0; x < cx; x++) {
                    Map<BlockState, Integer> tally = new HashMap<>();
                    int solid = 0;
                    int total = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dz = 0; dz < 2; dz++) {
                            for (int dx = 0; dx < 2; dx++) {
                                int sx = x * 2 + dx;
                                int sy = y * 2 + dy;
                                int sz = z * 2 + dz;
                                if (sx >= sizeX || sy >= sizeY || sz >= sizeZ) continue;
                                total++;
                                BlockState state = cells.at(sx, sy, sz);
                                if (state.isAir()) continue;
                                solid++;
                                tally.merge(state, 1, Integer::sum);
                            }
                        }
                    }
                    // At least half of the in-range cells must be solid for the slot to be solid;
                    // the mode is taken over solids only.
                    BlockState chosen = solid * 2 >= Math.max(1, total)
                        ? tally.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(air)
                        : air;
                    // Row-major with x fastest, then z, then y; with cx 3 and cz 2, cell (1,1,1)
                    // lands at (1*2+1)*3+1 = 10.
                    reduced[(y * cz + z) * cx + x] = chosen;
                }
            }
        }
        return new VoxelMesh(key, cx, cy, cz, 2f, (x, y, z) -> {
            if (x < 0 || y < 0 || z < 0 || x >= cx || y >= cy || z >= cz) return air;
            return reduced[(y * cz + z) * cx + x];
        });
    }

    public int quads() {
        return quads;
    }

    /**
     * Submits the baked geometry through {@link SubmitNodeCollector#submitCustomGeometry},
     * one call per non-empty layer. {@code ambient} holds a brightness per face
     * direction, indexed by {@link Direction#get3DDataValue()}, and {@code lightCoords}
     * is the packed light applied to non-emissive quads.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, float[] ambient) {
        for (ChunkSectionLayer chunkLayer : ChunkSectionLayer.values()) {
            List<Voxel> voxels = layers.get(chunkLayer);
            if (voxels == null || voxels.isEmpty()) continue;
            // With no default branch, the switch must list every layer constant.
            RenderType renderType = switch (chunkLayer) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            collector.submitCustomGeometry(pose, renderType, (entry, buffer) -> {
                // One grey, fully opaque instance per face direction, plus a full-bright
                // white instance used for emissive quads.
                QuadInstance[] shaded = new QuadInstance[ambient.length];
                for (int i = 0; i < ambient.length; i++) {
                    shaded[i] = new QuadInstance();
                    // The value is clamped to 0..1 before scaling; 0.8 gives 204, which is colour
                    // 0xFFCCCCCC.
                    int grey = Math.round(Math.max(0f, Math.min(1f, ambient[i])) * 255f);
                    shaded[i].setColor(0xFF000000 | grey << 16 | grey << 8 | grey);
                    shaded[i].setLightCoords(lightCoords);
                }
                QuadInstance bright = new QuadInstance();
                bright.setColor(0xFFFFFFFF);
                // This is the maximum block light and sky light, so emissive quads ignore
                // lightCoords.
                bright.setLightCoords(0xF000F0);
                PoseStack.Pose voxelPose = new PoseStack.Pose();
                for (Voxel voxel : voxels) {
                    // The pose is reset from the entry for each voxel so that translations do not
                    // accumulate.
                    voxelPose.set(entry);
                    // The translation comes before the scale, so offsets are in world units; the
                    // coarse voxel (1,0,2) sits at (2,0,4).
                    voxelPose.translate(voxel.dx * scale, voxel.dy * scale, voxel.dz * scale);
                    // Scaling the model space stretches a one-unit block model over the voxel's
                    // full edge.
                    if (scale != 1f) voxelPose.scale(scale, scale, scale);
                    for (BakedQuad quad : voxel.quads) {
                        buffer.putBakedQuad(voxelPose, quad, quad.materialInfo().lightEmission() > 0
                            ? bright : shaded[quad.direction().get3DDataValue()]);
                    }
                }
            });
        }
    }
}
