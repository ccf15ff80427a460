// Stand-in for the host type net.minecraft.client.CameraType (skeleton; members come from the callers).
package net.minecraft.client;

public class CameraType {
}
