package me.welbevik.unbound.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import me.welbevik.unbound.mc.worldgen.NoiseColumnProbe;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Probe mode for a single noise column: once a probe is armed, {@code selectCellYZ} fills
 * only the probe's column through the density function and writes it into the bulk array
 * at the probe's x/z. Without a probe the bulk fill runs as in vanilla.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements NoiseColumnProbe {

    @Shadow @Final int cellWidth;
    @Shadow @Final int cellHeight;
    @Shadow int inCellX;
    @Shadow int inCellY;
    @Shadow int inCellZ;
    @Shadow int arrayIndex;

    /**
     * The probe column's position inside the cell, from 0 to cellWidth - 1.
     */
    @Unique private int unbound$probeX, unbound$probeZ;
    /**
     * Null means no probe is armed and selectCellYZ behaves as in vanilla.
     */
    @Unique private double @Nullable [] unbound$column;

    @Override
    public void unbound$probe(int quartX, int quartZ) {
        // floorMod keeps negative coordinates in range: with quartX -1 and cellWidth 4 the result
        // is 3.
        unbound$probeX = Math.floorMod(quartX, cellWidth);
        unbound$probeZ = Math.floorMod(quartZ, cellWidth);
        // One entry per y in the cell, and each arming replaces the previous array.
        unbound$column = new double[cellHeight];
    }

    @Override
    public void unbound$point(int yQuart) {
        // Points the cursor fields that the density function reads at this column sample.
        inCellX = unbound$probeX;
        inCellZ = unbound$probeZ;
        // inCellY is read as arrayIndex flipped: the column is filled directly in that order.
        inCellY = cellHeight - 1 - yQuart;
        // With cellHeight 8, yQuart 0 is written to index 0 and read with inCellY 7.
        arrayIndex = yQuart;
    }

    @WrapOperation(method = "selectCellYZ",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V"))
    private void unbound$fillColumn(DensityFunction bulk, double[] into,
                                    DensityFunction.ContextProvider provider,
                                    Operation<Void> original) {
        double[] column = unbound$column;
        // Without an armed probe, vanilla fills the whole cell.
        if (column == null) {
            original.call(bulk, into, provider);
            return;
        }
        bulk.fillArray(column, new NoiseColumnProbe.Points((NoiseChunk)(Object)this));
        for (int y = 0; y < column.length; y++) {
            // The index is y-major, then x, then z: with cellWidth 4, y 2, x 1 and z 3 it is
            // (2*4+1)*4+3 = 39. Every other entry of into keeps its old value.
            into[(y * cellWidth + unbound$probeX) * cellWidth + unbound$probeZ] = column[y];
        }
    }
}
