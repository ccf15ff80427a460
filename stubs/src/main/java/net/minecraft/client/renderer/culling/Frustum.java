// Stand-in for Minecraft's Frustum: the view volume test; with nothing drawn, no box is culled.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
