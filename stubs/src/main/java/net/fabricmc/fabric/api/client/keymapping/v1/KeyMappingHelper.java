// Stand-in for the host type net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
