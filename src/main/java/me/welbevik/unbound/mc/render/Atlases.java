/*
 * Gives access to texture atlases: the mod's own celestial atlas, and the vanilla block, particle
 * and GUI atlases looked up from the client. The celestial atlas lives in a static field, so
 * celestials() registers it with the texture manager once and reloadCelestials restitches that
 * same instance each time. A reload lists sprites from the celestial folder and loads each one. It
 * then stitches them with the missing sprite first, waits for the upload to be ready, and hands
 * the result to the atlas.
 */
package me.welbevik.unbound.mc.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import me.welbevik.unbound.ModCommon;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.sources.DirectoryLister;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public final class Atlases {

    public static final ResourceLocation CELESTIALS = ModCommon.id("textures/atlas/celestials.png");

    /**
     * The vanilla GUI atlas location, read only by gui().
     */
    private static final ResourceLocation GUI = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");

    /**
     * The folder the sprites of the {@link #CELESTIALS} atlas are listed from.
     */
    private static final String CELESTIAL_FOLDER = "environment/celestial";

    /**
     * Null until celestials() first runs, then the one atlas it returns.
     */
    private static @Nullable TextureAtlas celestials;

    private Atlases() {
    }

    /**
     * The mod's own atlas of the sky, created and registered on first use, stitched in {@link #reloadCelestials}.
     */
    public static TextureAtlas celestials() {
        TextureAtlas atlas = celestials;
        if (atlas == null) {
            atlas = new TextureAtlas(CELESTIALS);
            Minecraft.getInstance().getTextureManager().register(CELESTIALS, atlas);

            celestials = atlas;
        }

        return atlas;
    }

    /**
     * Stitches the {@link #CELESTIALS} atlas from the sprites of the {@link #CELESTIAL_FOLDER}, the way the vanilla atlases are loaded.
     */
    public static void reloadCelestials(ResourceManager resources) {
        Map<ResourceLocation, SpriteSource.SpriteSupplier> found = new LinkedHashMap<>();
        // With an empty id prefix, each sprite id is its path under the folder.
        new DirectoryLister(CELESTIAL_FOLDER, "").run(resources, new SpriteSource.Output() {
            @Override
            public void add(ResourceLocation id, SpriteSource.SpriteSupplier sprite) {
                // A second sprite with the same id replaces the first, and the replaced supplier
                // is discarded.
                SpriteSource.SpriteSupplier previous = found.put(id, sprite);
                if (previous != null) {
                    previous.discard();
                }
            }

            @Override
            public void removeAll(Predicate<ResourceLocation> filter) {
                // Removes the already listed ids that match the filter.
                found.keySet().removeIf(filter);
            }
        });

        SpriteResourceLoader loader = SpriteResourceLoader.create(SpriteLoader.DEFAULT_METADATA_SECTIONS);
        // The extra slot is for the missing sprite added next.
        List<SpriteContents> sprites = new ArrayList<>(found.size() + 1);
        // The missing sprite goes first, which is why the debug log below subtracts one.
        sprites.add(MissingTextureAtlasSprite.create());

        for (SpriteSource.SpriteSupplier supplier : found.values()) {
            SpriteContents sprite = supplier.apply(loader);
            // A supplier that cannot load its sprite yields null and is skipped, so one bad file
            // does not stop the stitch.
            if (sprite != null) {
                sprites.add(sprite);
            }
        }

        TextureAtlas atlas = celestials();
        // Mip level 0 stitches without mipmaps, on the game's background executor.
        SpriteLoader.Preparations preparations = SpriteLoader.create(atlas).stitch(sprites, 0, Util.backgroundExecutor());
        // join blocks until the upload step is ready, so upload below receives finished data.
        preparations.waitForUpload().join();
        atlas.upload(preparations);

        // Counts only the folder sprites: for example, 3 loaded sprites make a list of 4 and log
        // 3.
        ModCommon.LOGGER.debug("Celestial atlas of the mod stitched: {} sprites", sprites.size() - 1);
    }

    /**
     * The block atlas every block model draws from.
     */
    public static TextureAtlas blocks() {
        return Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
    }

    /**
     * The particle atlas.
     */
    public static TextureAtlas particles() {
        // The texture manager returns a general texture, hence the cast to the atlas type.
        return (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
    }

    /**
     * The GUI atlas.
     */
    public static TextureAtlas gui() {
        return (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(GUI);
    }

}
