package me.welbevik.unbound.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jspecify.annotations.Nullable;

/// The host's and the mods' data packs as the host loads them from its own and each mod's jar (or classes folder): the
/// files under `data/`, a later pack's file in place of an earlier one's (or each pack's, in order, as a stack); or their
/// resource packs, the files under `assets/`, as the client loads them.
public final class ModData implements ResourceManager {
    private final List<Path> packs = new ArrayList<>();

    ModData(List<Path> mods) throws IOException {
        this(mods, "data");
    }

    private ModData(List<Path> mods, String root) throws IOException {
        for (Path mod : mods) packs.add((Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/")).resolve(root));
    }

    private static @Nullable ModData own;
    private static @Nullable ModData assets;

    /// The resource pack of the mod these classes run with, as the tests' clients load it.
    public static synchronized ModData assets() {
        if (assets == null) assets = ownPack("assets");
        return assets;
    }

    /// The host's data pack and that of the mod these classes run with; the tests' servers load them as the start's does.
    public static synchronized ModData own() {
        if (own == null) own = ownPack("data");
        return own;
    }

    private static ModData ownPack(String root) {
        try {
            return new ModData(List.of(Start.hostPath(), Start.modPath(ModData.class.getClassLoader())), root);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (Path data : packs.reversed()) {
            Path file = data.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(() -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> found.put(id, stack.getLast()));
        return found;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new LinkedHashMap<>();
        for (Path data : packs) {
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : namespaces.toList()) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) continue;
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                    path + "/" + folder.relativize(file).toString().replace('\\', '/'));
                            if (filter.test(id)) found.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(() -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
