// Stand-in for the host type net.minecraft.client.StringSplitter (skeleton; members come from the callers).
package net.minecraft.client;

public class StringSplitter {
}
