// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.AtlasManager: the texture atlases by id.
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * Maps ids to atlases, starting with four; an unknown id throws IllegalArgumentException.
 */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /** The game's own atlases, each under its id. */
    public AtlasManager() {
        for (Identifier id : List.of(AtlasIds.BLOCKS, AtlasIds.CELESTIALS, AtlasIds.GUI, AtlasIds.PARTICLES)) {
            register(id, new TextureAtlas(id));
        }
    }

    public void register(Identifier id, TextureAtlas atlas) {
        atlases.put(id, atlas);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("No atlas " + id);
        return atlas;
    }
}
