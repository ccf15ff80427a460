// Stand-in for Minecraft's BlockStateModelSet: block state models; with no models loaded each state has an empty model.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> {
    };
    private static final Particle MISSING = new Particle(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
            new SpriteContents(Identifier.withDefaultNamespace("missingno"), 16, 16), 0.0F, 0.0F, 1.0F, 1.0F));

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }

    public Particle getParticleMaterial(BlockState state) {
        // Every state gets one shared 16-by-16 sprite, while the game gives each state its own
        // particle sprite.
        return MISSING;
    }

    public record Particle(TextureAtlasSprite sprite) {
    }
}
