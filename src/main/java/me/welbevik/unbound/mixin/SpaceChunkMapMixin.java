package me.welbevik.unbound.mixin;

import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.aboard.Aboard;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Writes out nothing in space that holds nothing and was never saved. */
@Mixin(ChunkMap.class)
public abstract class SpaceChunkMapMixin {

    @Shadow
    @Final
    private ServerLevel level;

    /** Shadow: this body never runs, and calls go to ChunkMap's own check for a full chunk on disk. */
    @Shadow
    private boolean isExistingChunkFull(ChunkPos pos) {
        return false;
    }

    @Inject(
            method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void unbound$skipEmptySpace(ChunkAccess chunk, CallbackInfoReturnable<Boolean> cir) {
        // Only space and aboard levels skip empty chunks, and only those with no full chunk on
        // disk, so a cleared chunk still overwrites its old data. Every other level saves as usual.
        if ((SpaceMap.isSpace(level) || Aboard.is(level))
                && empty(chunk) && !isExistingChunkFull(chunk.getPos())) {
            // The chunk is marked saved so it is not kept as unsaved. false reports that nothing
            // was written.
            chunk.tryMarkSaved();
            cir.setReturnValue(false);
        }
    }

    /** No block entities, no pending entities and only air in every section. */
    private static boolean empty(ChunkAccess chunk) {
        if (!chunk.getBlockEntitiesPos().isEmpty()) return false;
        // Only a ProtoChunk is checked for entities, since a full chunk's entities are not kept in
        // its chunk data.
        if (chunk instanceof ProtoChunk proto && !proto.getEntities().isEmpty()) return false;
        for (LevelChunkSection section : chunk.getSections()) {
            if (!section.hasOnlyAir()) return false;
        }
        return true;
    }
}
