// Stand-in for Minecraft's PartDefinition: a named tree of cube lists and poses, baked into ModelParts.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    public PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition clearRecursively() {
        for (Map.Entry<String, PartDefinition> entry : children.entrySet()) {
            entry.setValue(entry.getValue().clearRecursively());
        }
        PartDefinition cleared = new PartDefinition(List.of(), pose);
        cleared.children.putAll(children);
        return cleared;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("No child part named " + name);
        return child;
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        // Texture size and offsets go unused here, while Minecraft's bake uses them to give each
        // cube face its texture coordinates.
        List<ModelPart.Cube> made = cubes.stream().map(cube -> new ModelPart.Cube(
                cube.x() - cube.grow().growX(), cube.y() - cube.grow().growY(), cube.z() - cube.grow().growZ(),
                cube.x() + cube.width() + cube.grow().growX(), cube.y() + cube.height() + cube.grow().growY(),
                cube.z() + cube.depth() + cube.grow().growZ())).toList();
        ModelPart part = new ModelPart(made, baked);
        part.setInitialPose(pose);
        return part;
    }
}
