// Stand-in for the host type net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayNetworking {
}
