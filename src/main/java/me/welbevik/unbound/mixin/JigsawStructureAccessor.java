package me.welbevik.unbound.mixin;

import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the maximum distance from center of a jigsaw structure. */
@Mixin(JigsawStructure.class)
public interface JigsawStructureAccessor {

    /**
     * Getter for JigsawStructure's maxDistanceFromCenter; it reads the field without changing the
     * structure.
     */
    @Accessor("maxDistanceFromCenter")
    JigsawStructure.MaxDistance getMaxDistanceFromCenter();
}
