// Stand-in for the host type net.neoforged.fml.loading.FMLEnvironment (skeleton; members come from the callers).
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
