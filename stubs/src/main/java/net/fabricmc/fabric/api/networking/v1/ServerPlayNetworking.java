// Stand-in for the host type net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (skeleton; members come from the callers).
package net.fabricmc.fabric.api.networking.v1;

public class ServerPlayNetworking {
}
