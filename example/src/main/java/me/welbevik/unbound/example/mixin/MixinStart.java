package me.welbevik.unbound.example.mixin;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/// Starts Start inside a loader that runs Mixin over the stand-ins and the mod, as the loaders do.
public final class MixinStart {

    static TransformingLoader loader;

    public static void main(String[] args) throws Exception {
        String side = args.length == 1 ? args[0] : "fabric";
        ClassLoader app = MixinStart.class.getClassLoader();
        Path example = Path.of(MixinStart.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path resources = null;
        for (Path dir = example; dir != null && resources == null; dir = dir.getParent()) {
            Path candidate = dir.resolve("src").resolve(side).resolve("resources");
            if (Files.isDirectory(candidate)) resources = candidate;
        }
        if (resources == null) throw new IllegalStateException("No src/" + side + "/resources folder found above " + example);
        // The loader's own resources first (the mod's fabric.mod.json or neoforge.mods.toml, its services), then the
        // mod, the stand-ins, the start and every other mod on the class path.
        List<URL> urls = new ArrayList<>(List.of(resources.toUri().toURL()));
        urls.addAll(List.of(TransformingLoader.own(app)));
        TransformingLoader start = new TransformingLoader(urls.toArray(URL[]::new), app);
        Thread.currentThread().setContextClassLoader(start);
        init(start, side);
        Class.forName("me.welbevik.unbound.example.Start", true, start).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /// Mixin over everything `start` defines from now on, with the mod's configs for `side` (fabric or neoforge).
    static void init(TransformingLoader start, String side) throws Exception {
        loader = start;
        System.setProperty("mixin.service", UnboundMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", UnboundMixinBootstrap.class.getName());
        MixinBootstrap.init();
        // The start runs the client entry points too (a client with its server), so the client mixins apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.registerErrorHandlerClass(WarnOnMixinError.class.getName());
        Mixins.addConfiguration("unbound.mixins.json");
        if (side.equals("neoforge")) Mixins.addConfiguration("unbound.neoforge.mixins.json");
        Set<Config> configs = Set.copyOf(Mixins.getConfigs());
        // Mixin moves to its default phase when the game starts; there is no game here, so the start does it.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        start.transformer = UnboundMixinService.transformer();
        // Both loaders start MixinExtras once Mixin's transformer is up; the mod's @ModifyReturnValue, @WrapOperation... need it.
        MixinExtrasBootstrap.init();
        // The loaders fail at start-up on an injection that finds no target: the start loads every target class
        // now (the first load selects the configs), so that InjectionAudit reports each skipped one at once.
        Class.forName("net.minecraft.server.MinecraftServer", false, start);
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) Class.forName(target, false, start);
        }
    }
}
