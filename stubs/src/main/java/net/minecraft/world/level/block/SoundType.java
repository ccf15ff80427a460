// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds a block makes, named after its material.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType AMETHYST = of("amethyst");
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster");
    public static final SoundType ANCIENT_DEBRIS = of("ancient_debris");
    public static final SoundType AZALEA = of("azalea");
    public static final SoundType BASALT = of("basalt");
    public static final SoundType BIG_DRIPLEAF = of("big_dripleaf");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType CALCITE = of("calcite");
    public static final SoundType CANDLE = of("candle");
    public static final SoundType CAVE_VINES = of("cave_vines");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType CINNABAR = of("cinnabar");
    public static final SoundType COPPER = of("copper");
    public static final SoundType COPPER_BULB = of("copper_bulb");
    public static final SoundType CROP = of("crop");
    public static final SoundType DECORATED_POT = of("decorated_pot");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = of("deepslate_tiles");
    public static final SoundType DRIPSTONE_BLOCK = of("dripstone_block");
    /**
     * In this stub, EMPTY gets five events named block.empty.*. Minecraft's EMPTY uses the
     * intentionally empty sound event for all five.
     */
    public static final SoundType EMPTY = of("empty");
    public static final SoundType FUNGUS = of("fungus");
    public static final SoundType GLASS = of("glass");
    public static final SoundType GLOW_LICHEN = of("glow_lichen");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType HANGING_ROOTS = of("hanging_roots");
    public static final SoundType HONEY_BLOCK = of("honey_block");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType LARGE_AMETHYST_BUD = of("large_amethyst_bud");
    public static final SoundType LEAF_LITTER = of("leaf_litter");
    public static final SoundType LILY_PAD = of("lily_pad");
    public static final SoundType METAL = of("metal");
    public static final SoundType MOSS = of("moss");
    public static final SoundType MOSS_CARPET = of("moss_carpet");
    public static final SoundType MUD = of("mud");
    public static final SoundType MUD_BRICKS = of("mud_bricks");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType NETHER_BRICKS = of("nether_bricks");
    public static final SoundType NETHER_SPROUTS = of("nether_sprouts");
    public static final SoundType NYLIUM = of("nylium");
    public static final SoundType POINTED_DRIPSTONE = of("pointed_dripstone");
    public static final SoundType POWDER_SNOW = of("powder_snow");
    public static final SoundType ROOTED_DIRT = of("rooted_dirt");
    public static final SoundType ROOTS = of("roots");
    public static final SoundType SAND = of("sand");
    public static final SoundType SCULK = of("sculk");
    public static final SoundType SHROOMLIGHT = of("shroomlight");
    public static final SoundType SMALL_AMETHYST_BUD = of("small_amethyst_bud");
    public static final SoundType SNOW = of("snow");
    public static final SoundType SOUL_SAND = of("soul_sand");
    public static final SoundType SOUL_SOIL = of("soul_soil");
    public static final SoundType SPORE_BLOSSOM = of("spore_blossom");
    public static final SoundType STEM = of("stem");
    public static final SoundType STONE = of("stone");
    public static final SoundType SULFUR = of("sulfur");
    public static final SoundType SWEET_BERRY_BUSH = of("sweet_berry_bush");
    public static final SoundType TUFF = of("tuff");
    public static final SoundType TWISTING_VINES = of("twisting_vines");
    public static final SoundType VAULT = of("vault");
    public static final SoundType VINE = of("vine");
    public static final SoundType WART_BLOCK = of("wart_block");
    public static final SoundType WEEPING_VINES = of("weeping_vines");
    public static final SoundType WOOD = of("wood");
    public static final SoundType WOOL = of("wool");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The sound set "block.<material>.break" and so on. */
    private static SoundType of(String material) {
        // Every set built here has volume 1, pitch 1 and events named block.<material>.<action>.
        // Minecraft declares each set by hand, and some sets reuse another material's events; for
        // example, crops step, hit and fall with the grass sounds.
        return new SoundType(1.0F, 1.0F, event(material, "break"), event(material, "step"), event(material, "place"),
                event(material, "hit"), event(material, "fall"));
    }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + "." + action));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
