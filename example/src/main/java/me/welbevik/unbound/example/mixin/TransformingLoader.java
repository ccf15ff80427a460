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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/// Child-first over the stand-ins, the mod and the start; every class it defines goes through Mixin first.
public final class TransformingLoader extends URLClassLoader {

    static { registerAsParallelCapable(); }

    volatile IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    TransformingLoader(URL[] urls, ClassLoader parent) {
        super("mixin", urls, parent);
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

    /// The place a class came from (its directory or jar), so that callers can find their own code source.
    private ProtectionDomain domain(URL url, String file) {
        String base = url.toString();
        base = base.substring(0, base.length() - file.length());
        if (base.startsWith("jar:")) base = base.substring(4, base.length() - 2);
        return domains.computeIfAbsent(base, b -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(b).toURL(), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
