// Stand-in for Minecraft's LayeringTransform: a named change to the model-view matrix that layers geometry.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Consumer;
import org.joml.Matrix4f;

public class LayeringTransform {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering", matrix -> {
    });
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering",
            matrix -> RenderSystem.getProjectionType().applyLayeringTransform(matrix, 1.0F));

    private final String name;
    private final Consumer<Matrix4f> modifier;

    public LayeringTransform(String name, Consumer<Matrix4f> modifier) {
        this.name = name;
        this.modifier = modifier;
    }

    @Override
    public String toString() {
        return name;
    }
}
