// Stand-in for the host type net.minecraft.client.renderer.entity.player.AvatarRenderer (skeleton; members come from the callers).
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer {
}
