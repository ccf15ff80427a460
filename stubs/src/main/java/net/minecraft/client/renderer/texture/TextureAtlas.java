// Stand-in for Minecraft's TextureAtlas: a named atlas that keeps one sprite per id, each spanning the whole atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name,
                id -> new TextureAtlasSprite(location, new SpriteContents(id, 16, 16), 0.0F, 0.0F, 1.0F, 1.0F));
    }
}
