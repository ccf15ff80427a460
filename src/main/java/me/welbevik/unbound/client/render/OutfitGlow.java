package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A glowing part may not shine THROUGH the garment covering it.
 */
final class OutfitGlow {
    private static final Map<String, Identifier> MASKED = new HashMap<>();

    private OutfitGlow() {
    }

    /**
     * The glow texture with everything the outfit covers made unlit too.
     */
    static Identifier masked(Identifier glow, Identifier outfit) {
        // A failed build caches the unmasked glow under the same key, so it is not attempted
        // again.
        return MASKED.computeIfAbsent(glow + "|" + outfit, key -> build(glow, outfit));
    }

    private static Identifier build(Identifier glow, Identifier outfit) {
        var minecraft = Minecraft.getInstance();
        try (var glowPixels = read(glow);
             var outfitPixels = read(outfit)) {
            // A missing texture or a size mismatch leaves the glow unmasked.
            if (glowPixels == null || outfitPixels == null) return glow;
            if (glowPixels.getWidth() != outfitPixels.getWidth()
                    || glowPixels.getHeight() != outfitPixels.getHeight()) return glow;

            var masked = new NativeImage(
                    glowPixels.getWidth(), glowPixels.getHeight(), true);
            for (int y = 0; y < glowPixels.getHeight(); y++) {
                for (int x = 0; x < glowPixels.getWidth(); x++) {
                    // Any outfit pixel with non-zero alpha, however faint, counts as covering.
                    boolean covered = outfitPixels.getPixel(x, y) >>> 24 != 0;
                    masked.setPixel(x, y, covered ? 0 : glowPixels.getPixel(x, y));
                }
            }

            // The masked texture is registered so the layer can bind it by its id.
            // MASKED.size() counts the keys built before this one, so each build gets its own id.
            var id = ModCommon.id("dynamic/" + (glow.getPath() + "_under_"
                    + outfit.getPath().substring(outfit.getPath().lastIndexOf('/') + 1))
                    .replace(".png", "").replace('/', '_') + "_" + MASKED.size());
            // For example, the first glow "textures/a/b.png" under outfit "textures/o/c.png"
            // gets the id "dynamic/textures_a_b_under_c_0".
            var texture = new DynamicTexture(id::toString, masked);
            minecraft.getTextureManager().register(id, texture);
            texture.upload();
            return id;
        } catch (Exception e) {
            ModCommon.LOGGER.warn("Cannot mask the glow {} under the outfit {}", glow, outfit, e);
            return glow;
        }
    }

    private static NativeImage read(Identifier texture) throws IOException {
        var resource = Minecraft.getInstance().getResourceManager().getResource(texture);
        // Returns null for a missing resource, which build() treats as "do not mask".
        if (resource.isEmpty()) return null;
        try (var stream = resource.get().open()) {
            return NativeImage.read(stream);
        }
    }
}
