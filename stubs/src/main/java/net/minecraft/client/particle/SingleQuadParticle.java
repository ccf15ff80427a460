// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle: a particle drawn as one camera-facing sprite quad.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected TextureAtlasSprite sprite;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    public SingleQuadParticle scale(float scale) {
        // Changes only the drawn size, while Minecraft's version also resizes the particle's
        // collision box.
        this.quadSize *= scale;
        return this;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    /** Turns the quad toward the camera (and by its roll), then hands it to extractRotatedQuad. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        getFacingCameraMode().setRotation(rotation, camera, partialTick);
        if (roll != 0.0F) rotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
        extractRotatedQuad(state, camera, rotation, partialTick);
    }

    /** Adds the quad to the render state; the stand-in draws nothing. */
    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
    }

    /** Whether the quads blend, and the atlas their sprites come from. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation) {
        public static final Layer TRANSLUCENT = new Layer(true, AtlasIds.PARTICLES);

        /** The translucent layer drawing from the sprite's own atlas. */
        public static Layer bySprite(TextureAtlasSprite sprite) {
            return sprite.atlasLocation().equals(AtlasIds.PARTICLES) ? TRANSLUCENT : new Layer(true, sprite.atlasLocation());
        }
    }

    public enum FacingCameraMode {
        LOOKAT_XYZ {
            @Override
            public void setRotation(Quaternionf dest, Camera camera, float partialTick) {
                dest.set(camera.rotation());
            }
        },
        LOOKAT_Y {
            @Override
            public void setRotation(Quaternionf dest, Camera camera, float partialTick) {
                Quaternionf view = camera.rotation();
                dest.set(0.0F, view.y, 0.0F, view.w).normalize();
            }
        };

        public abstract void setRotation(Quaternionf dest, Camera camera, float partialTick);
    }
}
