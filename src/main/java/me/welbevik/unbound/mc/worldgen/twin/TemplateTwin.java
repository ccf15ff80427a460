/*
 * A world feature that places a structure template chosen by weight, in one of the rotations
 * listed for it, roughly centred on the origin. The chosen entry's id is loaded through the
 * server's structure manager. The origin is shifted by half the template's size along the rotated
 * X and Z axes. The optional processor list is applied in order before the template is placed with
 * the shared random source.
 */
package me.welbevik.unbound.mc.worldgen.twin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.mc.worldgen.WorldFeature;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.SimpleWeightedRandomList;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * templates holds weighted entries of id and allowed rotations, and processors is an optional
 * processor list applied to every placement.
 */
public record TemplateTwin(
        SimpleWeightedRandomList<TemplateTwin.Entry> templates,
        Optional<Holder<StructureProcessorList>> processors
) implements WorldFeature {
    public static final MapCodec<TemplateTwin> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SimpleWeightedRandomList.wrappedCodec(Entry.CODEC).fieldOf("templates").forGetter(TemplateTwin::templates),
            StructureProcessorType.LIST_CODEC.optionalFieldOf("processors").forGetter(TemplateTwin::processors)
    ).apply(i, TemplateTwin::new));

    @Override
    public MapCodec<TemplateTwin> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // A weighted list with no entries yields no value, and orElseThrow then throws instead of
        // skipping.
        var entry = templates.getRandomValue(random).orElseThrow();

        // Each listed rotation is picked with equal chance; duplicates in the list raise that
        // rotation's share.
        var rotation = Util.getRandom(entry.rotations(), random);

        var manager = level.getLevel().getServer().getStructureManager();
        var template = manager.getOrCreate(entry.template());

        // For example, with a template 7 wide on X and rotation NONE, the negative X normal (-1,
        // 0, 0) is scaled by 7 / 2 = 3, moving the corner three blocks west so the origin lands
        // near the middle.
        var pos = origin
                .offset(offset(rotation, Direction.Axis.X, template))
                .offset(offset(rotation, Direction.Axis.Z, template));

        var settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setRandom(random);

        // Processors are appended in list order.
        processors.ifPresent(h -> {
            for (StructureProcessor processor : h.value().list()) {
                settings.addProcessor(processor);
            }
        });

        // Flag 3 is the usual block update plus client notification, and the result is whatever
        // placeInWorld reports.
        return template.placeInWorld(level, pos, pos, settings, random, 3);
    }

    private static Vec3i offset(Rotation rotation, Direction.Axis axis, StructureTemplate template) {
        // Rotating the negative direction the same way as the template keeps the shift pointing
        // toward the rotated corner.
        return rotation.rotate(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE))
                .getNormal()
                .multiply(template.getSize().get(axis) / 2);
    }

    public record Entry(
            ResourceLocation template,
            List<Rotation> rotations
    ) {
        /**
         * The template is read from "id", and when "rotations" is absent all four rotations are
         * allowed.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("id").forGetter(Entry::template),
                Rotation.CODEC.listOf().optionalFieldOf("rotations", List.of(Rotation.values())).forGetter(Entry::rotations)
        ).apply(i, Entry::new));
    }
}
