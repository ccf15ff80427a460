// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds resource files by id.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/**
 * Looks resources up by id; Minecraft's interface also lists namespaces, packs and one id's stack,
 * which this stub leaves out.
 */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** Each id's files from every pack that has one, the first pack's first. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);

    default InputStream open(Identifier id) throws IOException {
        Resource resource = getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        return resource.open();
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(Identifier id) {
            return Optional.empty();
        }

        @Override
        public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
            return Map.of();
        }

        @Override
        public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
            return Map.of();
        }
    }
}
