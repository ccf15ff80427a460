// Stand-in for Minecraft's net.minecraft.client.particle.SpellParticle: the swirl particle of potion effects.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpellParticle extends SingleQuadParticle {
    protected SpellParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        // Keeps the given speed and lifetime, while Minecraft randomizes both.
        super(level, x, y, z, xd, yd, zd, sprite);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }
}
