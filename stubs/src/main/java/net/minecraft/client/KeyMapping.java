// Stand-in for the host type net.minecraft.client.KeyMapping (skeleton; members come from the callers).
package net.minecraft.client;

public class KeyMapping {
}
