package me.welbevik.unbound.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jspecify.annotations.Nullable;

/// The mod's own data pack as the host loads it from the mod's jar (or classes folder): the files under `data/`; or its
/// resource pack, the files under `assets/`, as the client loads it.
public final class ModData implements ResourceManager {
    private final Path data;

    ModData(Path mod) throws IOException {
        this(mod, "data");
    }

    private ModData(Path mod, String root) throws IOException {
        this.data = (Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/")).resolve(root);
    }

    private static @Nullable ModData own;
    private static @Nullable ModData assets;

    /// The resource pack of the mod these classes run with, as the tests' clients load it.
    public static synchronized ModData assets() {
        try {
            if (assets == null) assets = new ModData(Start.modPath(ModData.class.getClassLoader()), "assets");
            return assets;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /// The data pack of the mod these classes run with; the tests' servers load it as the start's does.
    public static synchronized ModData own() {
        try {
            if (own == null) own = new ModData(Start.modPath(ModData.class.getClassLoader()));
            return own;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        Path file = data.resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? Optional.of(new Resource(() -> Files.newInputStream(file))) : Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        if (!Files.isDirectory(data)) return found;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve(path);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                path + "/" + folder.relativize(file).toString().replace('\\', '/'));
                        if (filter.test(id)) found.put(id, new Resource(() -> Files.newInputStream(file)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
