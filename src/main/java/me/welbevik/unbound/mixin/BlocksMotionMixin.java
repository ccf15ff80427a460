/*
 * Overrides blocksMotion for block states whose block is registered under the unbound namespace.
 * Each state classifies itself once, when its cache is built. blocksMotion then returns from that
 * stored byte and cancels its vanilla body. Every other block runs vanilla.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlocksMotionMixin {

    /* Computed at {@code initCache}. 0 leaves blocks outside the mod's namespace to vanilla,
     * 1 makes the mod's blocks in {@code minecraft:blocks_motion_no_leaves} or the leaves tag
     * block motion, 2 makes the rest of the mod's blocks not block motion. */
    @Unique private byte unbound$motion;

    @Unique private static final TagKey<Block> unbound$SOLID =
        TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("blocks_motion_no_leaves"));

    @Shadow public abstract Block getBlock();
    @Shadow public abstract boolean is(TagKey<Block> tag);

    /**
     * This runs at the tail of initCache. A state whose initCache never runs keeps the field's
     * default 0 and so stays vanilla.
     */
    @Inject(method = "initCache", at = @At("TAIL"))
    private void unbound$motionByTag(CallbackInfo info) {
        if (!BuiltInRegistries.BLOCK.getKey(getBlock()).getNamespace().equals("unbound")) {
            unbound$motion = 0;
        } else {
            // Leaves count as blocking even when they are not in blocks_motion_no_leaves. A mod
            // block in neither tag gets 2, so blocksMotion returns false for it.
            unbound$motion = (is(unbound$SOLID) || is(BlockTags.LEAVES)) ? (byte)1 : 2;
        }
    }

    @Inject(method = "blocksMotion", at = @At("HEAD"), cancellable = true)
    private void unbound$blocksMotion(CallbackInfoReturnable<Boolean> cir) {
        // Any state with 0 falls through to the unchanged vanilla computation.
        if (unbound$motion != 0) {
            cir.setReturnValue(unbound$motion == 1);
        }
    }
}
