package me.welbevik.unbound.mixin;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a template pool's two lists, so buildings can be added to vanilla pools. */
@Mixin(StructureTemplatePool.class)
public interface StructureTemplatePoolAccessor {

    /** The weighted entries as the pool was defined: one per element, with its weight. */
    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> getRawTemplates();

    /** The field is final in the pool, hence {@link Mutable}. */
    @Mutable
    @Accessor("rawTemplates")
    void setRawTemplates(List<Pair<StructurePoolElement, Integer>> templates);

    /**
     * Returns the pool's own runtime list (one copy per weight unit), so additions change the
     * pool's picks.
     */
    @Accessor("templates")
    List<StructurePoolElement> getTemplates();
}
