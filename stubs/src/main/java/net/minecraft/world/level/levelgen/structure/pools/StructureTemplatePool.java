// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: weighted pool elements a jigsaw picks from.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public class StructureTemplatePool {
    private static final Codec<Pair<StructurePoolElement, Integer>> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
            StructurePoolElement.CODEC.fieldOf("element").forGetter(Pair::getFirst),
            Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)
    ).apply(instance, Pair::of));

    /** A pool as a data pack writes it; its fallback pool stays unread, the stand-in grows no jigsaw past the start. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = ENTRY.listOf().fieldOf("elements")
            .xmap(StructureTemplatePool::new, pool -> pool.rawTemplates).codec();

    private final List<Pair<StructurePoolElement, Integer>> rawTemplates;
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = new ArrayList<>(rawTemplates);
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) {
                templates.add(entry.getFirst());
            }
        }
    }

    /** A template picked with the entries' weights, or the empty element when there are none. */
    public StructurePoolElement getRandomTemplate(RandomSource random) {
        return templates.isEmpty() ? EmptyPoolElement.INSTANCE : templates.get(random.nextInt(templates.size()));
    }

    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
