// Stand-in for the host type net.minecraft.client.DeltaTracker (skeleton; members come from the callers).
package net.minecraft.client;

public class DeltaTracker {
}
