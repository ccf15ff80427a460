// Stand-in for Minecraft's EntityRenderState: the plain data an entity renderer extracts for one frame.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft's class, this stub implements GeckoLib's GeoRenderState directly.
 */
public class EntityRenderState implements GeoRenderState {
    public @Nullable EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public @Nullable Component nameTag;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
