package me.welbevik.unbound.example.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/// Child-first over the stand-ins, the mod and the start; every class it defines goes through Mixin first.
/// The tests run with it as the system class loader (`-Djava.system.class.loader`, the side in `unbound.side`):
/// then it is child-first over every class folder and jar of the project on the class path, tests included.
public final class TransformingLoader extends URLClassLoader {

    static { registerAsParallelCapable(); }

    volatile IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    private boolean starting;

    TransformingLoader(URL[] urls, ClassLoader parent) {
        super("mixin", urls, parent);
    }

    /// As the system class loader: over the roots [#own] finds.
    public TransformingLoader(ClassLoader parent) throws IOException {
        this(own(parent), parent);
        starting = true;
    }

    /// The roots (class folders, jars) that hold the mod's package, the stand-ins, or a mod for either loader (addons).
    static URL[] own(ClassLoader parent) throws IOException {
        Set<URL> roots = new LinkedHashSet<>();
        for (String name : List.of("me/welbevik/unbound", "net/minecraft/server/MinecraftServer.class", "fabric.mod.json", "META-INF/neoforge.mods.toml")) {
            for (URL url : Collections.list(parent.getResources(name))) roots.add(URI.create(root(url, name)).toURL());
        }
        return roots.toArray(URL[]::new);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> own = findLoadedClass(name);
            if (own != null) return own;
            if (name.startsWith("me.welbevik.unbound.example.mixin.") || name.startsWith("org.spongepowered.")) return super.loadClass(name, resolve);
            String file = name.replace('.', '/') + ".class";
            URL url = findResource(file);
            if (url == null) return super.loadClass(name, resolve);
            if (starting) {
                // The first own class: Mixin starts now, once the JVM has its system class loader.
                starting = false;
                try {
                    MixinStart.init(this, System.getProperty("unbound.side", "fabric"));
                } catch (Exception e) {
                    throw new IllegalStateException("Mixin did not start", e);
                }
                // Mixin's start loads the mixins' targets, which may take this class with them.
                own = findLoadedClass(name);
                if (own != null) return own;
            }
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            if (transformer != null) {
                bytes = transformer.transformClassBytes(name, name, bytes);
                InjectionAudit.check(name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length, domain(url, file));
        }
    }

    /// A class of a named module defined to this loader (an addon jar FML-style, see Start), as ServiceLoader asks for it.
    @Override
    protected Class<?> findClass(String moduleName, String name) {
        try {
            return loadClass(name, false);
        } catch (ClassNotFoundException notHere) {
            return null;
        }
    }

    /// The place a class came from (its directory or jar), so that callers can find their own code source.
    private ProtectionDomain domain(URL url, String file) {
        String base = root(url, file);
        return domains.computeIfAbsent(base, b -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(b).toURL(), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /// The directory or jar that holds the resource `file` found at `url`.
    private static String root(URL url, String file) {
        String base = url.toString();
        base = base.substring(0, base.length() - file.length());
        return base.startsWith("jar:") ? base.substring(4, base.length() - 2) : base;
    }
}
