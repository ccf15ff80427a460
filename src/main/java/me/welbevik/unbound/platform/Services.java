/*
 * Looks up one implementation of each platform interface through the Java service loader when the
 * class first initializes, and holds each in a constant.
 */
package me.welbevik.unbound.platform;

import java.util.ServiceLoader;

public final class Services {
    public static final Platform PLATFORM = load(Platform.class);
    public static final Network NETWORK = load(Network.class);
    public static final Menus MENUS = load(Menus.class);

    public static final ForeignEnergy ENERGY = load(ForeignEnergy.class);
    public static final ForeignFluids FLUIDS = load(ForeignFluids.class);
    public static final ForeignItems ITEMS = load(ForeignItems.class);

    public static final Artifacts ARTIFACTS = load(Artifacts.class);

    public static final Looks LOOKS = load(Looks.class);

    public static final RenderMods RENDER = load(RenderMods.class);

    private Services() {}

    public static <T> T load(Class<T> service) {
        // Takes the first provider the loader finds and ignores any others; with none, it throws,
        // so the static fields above fail to initialize.
        return ServiceLoader.load(service, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation found for " + service.getName()));
    }
}
