/*
 * Serves Mixin its classes and resources from the loader MixinStart.init records, or from
 * MixinStart's own loader before that. Reads of any resource ending in .mixins.json are rewritten:
 * each config's injectors require nothing and the config is not required. The config's own
 * defaultRequire is kept per package in InjectionAudit.DEFAULT_REQUIRE. Mixin hands its
 * transformer factory to offer, and transformer() later builds from it the transformer MixinStart
 * puts on the loader, so offer must have run first.
 */
package me.welbevik.unbound.example.mixin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/// Mixin's view of the start: classes and resources come from the transforming loader.
public final class UnboundMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    /**
     * Null until offer receives the factory; transformer() called before that throws a
     * NullPointerException.
     */
    private static IMixinTransformerFactory factory;

    static IMixinTransformer transformer() { return factory.createTransformer(); }

    @Override public String getName() { return "Unbound start"; }
    @Override public boolean isValid() { return true; }
    @Override protected ILogger createLogger(String name) {
        // Boolean.getBoolean is true only when the system property mixin.debug.verbose is set to
        // true; otherwise the debug stream is null.
        return new LoggerAdapterConsole(name).setDebugStream(Boolean.getBoolean("mixin.debug.verbose") ? System.err : null);
    }
    @Override public void offer(IMixinInternal internal) {
        // The factory is kept, but every internal still goes on to the base service.
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_25; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream in = loader().getResourceAsStream(name);
        // A missing resource (null) and any name not ending in .mixins.json come back unchanged.
        if (in == null || !name.endsWith(".mixins.json")) return in;
        // The stand-ins hold only what the mod calls, so many injection points are missing: an injection
        // that finds no target is skipped instead of failing its whole target class (InjectionAudit reports it).
        try (in) {
            JsonObject config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject own = config.getAsJsonObject("injectors");
            // A config whose injectors block sets defaultRequire to 1 records 1 under its package.
            // A config with no injectors block, or none of that key, records 0.
            InjectionAudit.DEFAULT_REQUIRE.put(config.get("package").getAsString(), own != null && own.has("defaultRequire") ? own.get("defaultRequire").getAsInt() : 0);
            // The whole injectors object is replaced, so any other injector setting the config had
            // is dropped.
            JsonObject injectors = new JsonObject();
            injectors.addProperty("defaultRequire", 0);
            config.add("injectors", injectors);
            config.addProperty("required", false);
            // The edited config is written back to JSON and served from memory; the original
            // stream closes through try-with-resources.
            return new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * No class path is offered to Mixin.
     */
    @Override public URL[] getClassPath() { return new URL[0]; }
    /**
     * This overload initializes the class it loads.
     */
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader()); }
    /**
     * Agent classes come from MixinStart's own loader, not the transforming one.
     */
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, MixinStart.class.getClassLoader()); }

    /**
     * Defaults: runTransformers true, reader flags 0.
     */
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String file = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(file)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    /**
     * Read on each call, so lookups move to the transforming loader as soon as init stores it.
     */
    private static ClassLoader loader() {
        return MixinStart.loader != null ? MixinStart.loader : MixinStart.class.getClassLoader();
    }
}
