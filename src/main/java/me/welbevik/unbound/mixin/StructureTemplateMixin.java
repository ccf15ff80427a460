/*
 * Rewrites a structure template's tag before the vanilla loader parses it: at the start of each
 * load the tag goes through DenseTemplate.expand, and only then does vanilla code read it.
 */
package me.welbevik.unbound.mixin;

import me.welbevik.unbound.worldgen.DenseTemplate;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Expands a dense template tag before the vanilla loader reads it.
 */
@Mixin(StructureTemplate.class)
public abstract class StructureTemplateMixin {

    @Inject(method = "load", at = @At("HEAD"))
    private void unbound$expandGrid(HolderGetter<Block> blocks, CompoundTag tag, CallbackInfo ci) {
        // The tag object is changed in place and nothing is passed on, so the vanilla load sees
        // only the changes expand makes to this same tag.
        DenseTemplate.expand(tag);
    }
}
