// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: whether the game runs as a production (not development) install.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private static boolean production = true;

    public static boolean isProduction() {
        return production;
    }
}
