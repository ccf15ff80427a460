package me.welbevik.unbound.mc.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * The viewpoint a frame is drawn from, taken once per draw so that extract and draw agree on it.
 */
public record Eye(Vec3 pos) {

    /** The main camera as it stands now. */
    public static Eye current() {
        return new Eye(Minecraft.getInstance().gameRenderer.mainCamera().position());
    }
}
