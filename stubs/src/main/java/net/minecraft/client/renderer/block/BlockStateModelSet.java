// Stand-in for Minecraft's BlockStateModelSet: the models and particle sprites kept for block states (empty by default).
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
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

    private final Map<BlockState, BlockStateModel> models = new HashMap<>();
    private final Map<BlockState, Particle> particles = new HashMap<>();

    public void put(BlockState state, BlockStateModel model, TextureAtlasSprite particle) {
        models.put(state, model);
        particles.put(state, new Particle(particle));
    }

    public BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, EMPTY);
    }

    public Particle getParticleMaterial(BlockState state) {
        return particles.getOrDefault(state, MISSING);
    }

    public record Particle(TextureAtlasSprite sprite) {
    }
}
