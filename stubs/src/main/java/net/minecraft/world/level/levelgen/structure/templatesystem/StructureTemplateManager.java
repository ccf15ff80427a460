// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: templates by id, read from the data packs' structure files.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureTemplateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureTemplateManager.class);

    private final Map<Identifier, Optional<StructureTemplate>> templates = new HashMap<>();
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;

    /** The packs were (re)loaded: templates are read from them again. */
    public void onResourceManagerReload(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        templates.clear();
    }

    public StructureTemplate getOrCreate(Identifier id) {
        Optional<StructureTemplate> found = get(id);
        if (found.isPresent()) {
            return found.get();
        }
        StructureTemplate template = new StructureTemplate();
        templates.put(id, Optional.of(template));
        return template;
    }

    public Optional<StructureTemplate> get(Identifier id) {
        return templates.computeIfAbsent(id, this::load);
    }

    /** The template a pack ships as data/<namespace>/structure/<path>.nbt, or none. */
    private Optional<StructureTemplate> load(Identifier id) {
        // This searches only pack resources. The game first looks in the world's generated
        // structure folder. A missing or failed template is cached as empty until the next reload.
        Optional<Resource> file = resourceManager.getResource(id.withPath(path -> "structure/" + path + ".nbt"));
        if (file.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = file.get().open()) {
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK, NbtIo.readCompressed(in));
            return Optional.of(template);
        } catch (IOException e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
