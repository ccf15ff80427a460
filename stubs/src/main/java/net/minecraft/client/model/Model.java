// Stand-in for Minecraft's Model: a ModelPart tree posed from a render state.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;
    private final List<ModelPart> allParts = new ArrayList<>();

    protected Model(ModelPart root) {
        this.root = root;
        allParts.addAll(root.getAllParts());
    }

    public final ModelPart root() {
        return root;
    }
}
