// Stand-in for the host type net.minecraft.client.renderer.fog.environment.FogEnvironment (skeleton; members come from the callers).
package net.minecraft.client.renderer.fog.environment;

public class FogEnvironment {
}
