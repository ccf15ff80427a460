/*
 * Builds every block this class owns during its static initialization and keeps each one as a
 * Supplier returned by the shared BLOCKS registrar. Many blocks go through the register helper. It
 * gives the registrar a factory that stamps the registry key onto the block properties, then files
 * a matching block item with ModItems under a creative tab and an order value. Shape helpers such
 * as soil, rock, cloud and fungus fix the recurring property sets. Java runs field initializers
 * and static blocks in source order, so register calls from this class and from the interleaved
 * ModYard, ModOres, FarPlaces and similar calls happen in exactly the sequence written. Enumerated
 * families (devices by Kind and Mark, rockets and telescopes by tier, rune plates by number) sit
 * in maps filled by loops and are read back through small lookup methods.
 */
package me.welbevik.unbound.registry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.block.HydroponicsBlock;
import me.welbevik.unbound.block.MeteoriteCoreBlock;
import me.welbevik.unbound.block.TranslucentBlock;
import me.welbevik.unbound.block.airlock.AirlockBlock;
import me.welbevik.unbound.block.airlock.AirlockPartBlock;
import me.welbevik.unbound.block.decor.FamilyStairBlock;
import me.welbevik.unbound.block.dressing.DressingTableBlock;
import me.welbevik.unbound.block.dungeon.AmbienceBlock;
import me.welbevik.unbound.block.dungeon.AmbushBarsBlock;
import me.welbevik.unbound.block.dungeon.AmbushCoreBlock;
import me.welbevik.unbound.block.dungeon.BeamEmitterBlock;
import me.welbevik.unbound.block.dungeon.BeamReceiverBlock;
import me.welbevik.unbound.block.dungeon.BeamTrapBlock;
import me.welbevik.unbound.block.dungeon.BossAltarBlock;
import me.welbevik.unbound.block.dungeon.GasVentBlock;
import me.welbevik.unbound.block.dungeon.KeystoneSocketBlock;
import me.welbevik.unbound.block.dungeon.MirrorBlock;
import me.welbevik.unbound.block.dungeon.RefillBlock;
import me.welbevik.unbound.block.dungeon.RunePlateBlock;
import me.welbevik.unbound.block.dungeon.SealedBlock;
import me.welbevik.unbound.block.dungeon.TreasuryBlock;
import me.welbevik.unbound.block.gate.GateCoreBlock;
import me.welbevik.unbound.block.gate.GateFrameBlock;
import me.welbevik.unbound.block.machine.ChargingStationBlockEntity;
import me.welbevik.unbound.block.machine.MachineBlock;
import me.welbevik.unbound.block.machine.MachineBlockEntity;
import me.welbevik.unbound.block.machine.RefineryBlockEntity;
import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.block.rocket.RocketComponentBlock;
import me.welbevik.unbound.block.rocket.RocketPartBlock;
import me.welbevik.unbound.block.small.DriftBlock;
import me.welbevik.unbound.block.small.GeyserVentBlock;
import me.welbevik.unbound.block.small.OrganPipeBlock;
import me.welbevik.unbound.block.small.PlumeVentBlock;
import me.welbevik.unbound.block.small.SmokerVentBlock;
import me.welbevik.unbound.block.telescope.ObservatoryBlock;
import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.block.telescope.TelescopePartBlock;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.air.AirPipeBlock;
import me.welbevik.unbound.machine.energy.EntangledBlock;
import me.welbevik.unbound.machine.energy.OpticBlock;
import me.welbevik.unbound.machine.energy.RelayBlock;
import me.welbevik.unbound.machine.energy.ResonatorBlock;
import me.welbevik.unbound.machine.mail.MailTubeBlock;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.far.FarPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Every block the mod registers, together with its block item.
 */
public final class ModBlocks {
    /**
     * Shared block registrar. Every register call in this class, direct or through a helper,
     * passes it a name and a factory that receives the registry key. The public fields hold the
     * Supplier it returns.
     */
    public static final Registrar<Block> BLOCKS = new Registrar<>(Registries.BLOCK);

    /**
     * Fields built from the shape helpers differ only in name, map color, sound and light.
     * Strength, tool requirement and rendering flags come from the helper, so editing a helper
     * changes every block declared with it.
     */
    public static final Supplier<Block> MOON_REGOLITH = soil("moon_regolith", MapColor.COLOR_LIGHT_GRAY);
    public static final Supplier<Block> MOON_ROCK = rock("moon_rock", MapColor.QUARTZ, SoundType.CALCITE);
    public static final Supplier<Block> MARE_BASALT = rock("mare_basalt", MapColor.COLOR_BLUE, SoundType.BASALT);
    public static final Supplier<Block> ORANGE_GLASS_SOIL =
            soil("orange_glass_soil", MapColor.COLOR_ORANGE);
    /**
     * The trailing number is a constant light level on the usual 0 to 15 scale. glassy adds no
     * emissive rendering, so impact glass lights its surroundings at 3 without drawing itself at
     * full brightness.
     */
    public static final Supplier<Block> IMPACT_GLASS = glassy("impact_glass", MapColor.COLOR_PURPLE, 3);
    /**
     * glowingCrystal pairs light 13 with emissive rendering, so the block both lights the area and
     * draws at full brightness in darkness.
     */
    public static final Supplier<Block> MOONSTONE =
            glowingCrystal("moonstone", MapColor.DIAMOND, 13);

    public static final Supplier<Block> MERCURY_REGOLITH =
            soil("mercury_regolith", MapColor.TERRACOTTA_BROWN);
    public static final Supplier<Block> MERCURY_ROCK =
            rock("mercury_rock", MapColor.TERRACOTTA_GRAY, SoundType.DEEPSLATE);
    /**
     * glowingRock keeps the rock strength and tool rule but always uses the basalt sound. That is
     * why it takes a light level in place of a SoundType.
     */
    public static final Supplier<Block> SCORCHED_CRUST =
            glowingRock("scorched_crust", MapColor.FIRE, 7);
    public static final Supplier<Block> HOLLOW_SALT =
            soil("hollow_salt", MapColor.COLOR_LIGHT_BLUE);
    /**
     * crystal gives amethyst sound and a light level without emissive rendering. Golden sulfide
     * glows at 5 but is still shaded like an ordinary block.
     */
    public static final Supplier<Block> GOLDEN_SULFIDE =
            crystal("golden_sulfide", MapColor.GOLD, 5);
    public static final Supplier<Block> LIVING_QUICKSILVER =
            glassy("living_quicksilver", MapColor.METAL, 14);

    public static final Supplier<Block> VENUS_ROCK =
            rock("venus_rock", MapColor.TERRACOTTA_ORANGE, SoundType.STONE);
    public static final Supplier<Block> VENUS_BASALT =
            glowingRock("venus_basalt", MapColor.NETHER, 4);
    public static final Supplier<Block> TESSERA_ROCK =
            rock("tessera_rock", MapColor.TERRACOTTA_PINK, SoundType.TUFF);
    public static final Supplier<Block> SULFUR_CRUST =
            soil("sulfur_crust", MapColor.COLOR_YELLOW);
    public static final Supplier<Block> METAL_FROST =
            crystal("metal_frost", MapColor.METAL, 2);

    public static final Supplier<Block> MARS_SAND = soil("mars_sand", MapColor.COLOR_ORANGE);
    public static final Supplier<Block> MARS_ROCK = rock("mars_rock", MapColor.TERRACOTTA_RED, SoundType.STONE);
    public static final Supplier<Block> MARS_STRATA_LIGHT =
            rock("mars_strata_light", MapColor.TERRACOTTA_WHITE, SoundType.TUFF);
    public static final Supplier<Block> MARS_STRATA_DARK =
            rock("mars_strata_dark", MapColor.TERRACOTTA_PURPLE, SoundType.TUFF);
    public static final Supplier<Block> DARK_DUNE_SAND =
            soil("dark_dune_sand", MapColor.TERRACOTTA_BLUE);
    public static final Supplier<Block> HEMATITE_GRAVEL =
            soil("hematite_gravel", MapColor.LAPIS);
    public static final Supplier<Block> DRY_ICE = ice("dry_ice", MapColor.SNOW);

    public static final Supplier<Block> FIRE_OPAL =
            glowingCrystal("fire_opal", MapColor.COLOR_ORANGE, 12);

    /**
     * The integer after the map color goes unchanged into CloudBlock as its particle tint. The
     * MapColor only sets how the block shows on maps, so the two are independent and both need
     * editing if a cloud's colour changes.
     */
    public static final Supplier<Block> JUPITER_CLOUD_CREAM =
            cloud("jupiter_cloud_cream", MapColor.TERRACOTTA_WHITE, 16181452);
    public static final Supplier<Block> JUPITER_CLOUD_AMBER =
            cloud("jupiter_cloud_amber", MapColor.COLOR_ORANGE, 15777418);
    public static final Supplier<Block> JUPITER_CLOUD_RUST =
            cloud("jupiter_cloud_rust", MapColor.TERRACOTTA_ORANGE, 13933676);
    public static final Supplier<Block> JUPITER_CLOUD_CRIMSON =
            cloud("jupiter_cloud_crimson", MapColor.COLOR_RED, 15240818);
    public static final Supplier<Block> JUPITER_CLOUD_STORM =
            cloud("jupiter_cloud_storm", MapColor.COLOR_CYAN, 11058386);
    public static final Supplier<Block> JUPITER_HAZE =
            cloud("jupiter_haze", MapColor.TERRACOTTA_BROWN, 12884080);

    public static final Supplier<Block> SATURN_CLOUD_GOLD =
            cloud("saturn_cloud_gold", MapColor.GOLD, 15784078);
    public static final Supplier<Block> SATURN_CLOUD_CREAM =
            cloud("saturn_cloud_cream", MapColor.SAND, 16445644);
    public static final Supplier<Block> SATURN_CLOUD_PEACH =
            cloud("saturn_cloud_peach", MapColor.COLOR_PINK, 16042148);
    public static final Supplier<Block> SATURN_CLOUD_TEAL =
            cloud("saturn_cloud_teal", MapColor.WARPED_STEM, 10935508);
    public static final Supplier<Block> SATURN_HAZE =
            cloud("saturn_haze", MapColor.TERRACOTTA_YELLOW, 13940860);

    public static final Supplier<Block> URANUS_CLOUD_CYAN =
            cloud("uranus_cloud_cyan", MapColor.DIAMOND, 11463402);
    public static final Supplier<Block> URANUS_CLOUD_MINT =
            cloud("uranus_cloud_mint", MapColor.COLOR_LIGHT_GREEN, 12907740);
    public static final Supplier<Block> URANUS_CLOUD_WHITE =
            cloud("uranus_cloud_white", MapColor.SNOW, 15793404);
    public static final Supplier<Block> URANUS_HAZE =
            cloud("uranus_haze", MapColor.WARPED_NYLIUM, 8046282);

    public static final Supplier<Block> NEPTUNE_CLOUD_AZURE =
            cloud("neptune_cloud_azure", MapColor.COLOR_LIGHT_BLUE, 8302324);
    public static final Supplier<Block> NEPTUNE_CLOUD_COBALT =
            cloud("neptune_cloud_cobalt", MapColor.COLOR_BLUE, 5669602);
    public static final Supplier<Block> NEPTUNE_CLOUD_WHITE =
            cloud("neptune_cloud_white", MapColor.SNOW, 15266047);
    public static final Supplier<Block> NEPTUNE_CLOUD_INDIGO =
            cloud("neptune_cloud_indigo", MapColor.COLOR_PURPLE, 8023256);
    public static final Supplier<Block> NEPTUNE_HAZE =
            cloud("neptune_haze", MapColor.LAPIS, 4087490);

    /**
     * Built with rock rather than crystal, so despite the amethyst sound it has blast resistance
     * 6.0 and gives no light.
     */
    public static final Supplier<Block> FACET_CRYSTAL =
            rock("facet_crystal", MapColor.COLOR_PURPLE, SoundType.AMETHYST);
    public static final Supplier<Block> FACET_DUST =
            soil("facet_dust", MapColor.COLOR_MAGENTA);
    /**
     * translucentGlass lets light and view through and keeps mobs from spawning on it; this one
     * glows at 6.
     */
    public static final Supplier<Block> PRISM_GLASS =
            translucentGlass("prism_glass", MapColor.COLOR_PURPLE, 6);
    public static final Supplier<Block> LIGHT_VEIN =
            glowingCrystal("light_vein", MapColor.GOLD, 13);

    public static final Supplier<Block> HIVE_PURPUR =
            rock("hive_purpur", MapColor.COLOR_MAGENTA, SoundType.STONE);
    public static final Supplier<Block> HIVE_CAP =
            rock("hive_cap", MapColor.COLOR_MAGENTA, SoundType.STONE);
    public static final Supplier<Block> HIVE_WALL =
            rock("hive_wall", MapColor.COLOR_PINK, SoundType.STONE);
    /**
     * soft blocks break like soil (strength 0.6, no tool) but take their own sound and light.
     * Chorus wax uses the honey-block sound and glows at 3.
     */
    public static final Supplier<Block> CHORUS_WAX =
            soft("chorus_wax", MapColor.COLOR_PINK, SoundType.HONEY_BLOCK, 3);

    public static final Supplier<Block> BREATH_VAPOUR =
            cloud("breath_vapour", MapColor.COLOR_PURPLE, 11036892);
    public static final Supplier<Block> BREATH_VAPOUR_PINK =
            cloud("breath_vapour_pink", MapColor.COLOR_PINK, 14981860);
    public static final Supplier<Block> BREATH_HAZE =
            cloud("breath_haze", MapColor.COLOR_PURPLE, 6040724);
    public static final Supplier<Block> SEARING_GLASS =
            glassy("searing_glass", MapColor.COLOR_PURPLE, 4);
    public static final Supplier<Block> BREATH_CRUST =
            soil("breath_crust", MapColor.COLOR_PINK);
    public static final Supplier<Block> FULGURITE =
            crystal("fulgurite", MapColor.COLOR_LIGHT_GRAY, 9);

    public static final Supplier<Block> IRIS_FIBRE =
            rock("iris_fibre", MapColor.COLOR_GREEN, SoundType.ROOTS);
    public static final Supplier<Block> IRIS_GROOVE =
            rock("iris_groove", MapColor.COLOR_GREEN, SoundType.ROOTS);
    public static final Supplier<Block> PUPIL_GLASS =
            glassy("pupil_glass", MapColor.COLOR_BLACK, 0);
    public static final Supplier<Block> GAZE_CRYSTAL =
            glowingCrystal("gaze_crystal", MapColor.COLOR_LIGHT_GREEN, 12);
    public static final Supplier<Block> SCLERA =
            rock("sclera", MapColor.QUARTZ, SoundType.CALCITE);
    public static final Supplier<Block> SCLERA_VEIN =
            rock("sclera_vein", MapColor.COLOR_RED, SoundType.CALCITE);
    public static final Supplier<Block> PUPILLARY_FIBRE =
            rock("pupillary_fibre", MapColor.GOLD, SoundType.ROOTS);
    public static final Supplier<Block> IRIS_COLLARETTE =
            rock("iris_collarette", MapColor.COLOR_LIGHT_GREEN, SoundType.CALCITE);
    public static final Supplier<Block> LIMBAL_STONE =
            rock("limbal_stone", MapColor.COLOR_CYAN, SoundType.DEEPSLATE);

    public static final Supplier<Block> FORGE_SLAG =
            rock("forge_slag", MapColor.COLOR_BLACK, SoundType.NETHERITE_BLOCK);
    public static final Supplier<Block> GILDED_SLAG =
            glowingRock("gilded_slag", MapColor.GOLD, 5);
    public static final Supplier<Block> FORGE_ASH =
            soil("forge_ash", MapColor.COLOR_GRAY);
    public static final Supplier<Block> LIVING_GOLD =
            glowingCrystal("living_gold", MapColor.GOLD, 13);
    public static final Supplier<Block> ASH_ROCK =
            rock("ash_rock", MapColor.COLOR_BLACK, SoundType.SOUL_SOIL);
    public static final Supplier<Block> SOUL_ASH = soft("soul_ash", MapColor.COLOR_BROWN, SoundType.SOUL_SAND, 0);
    public static final Supplier<Block> GIANT_BONE =
            rock("giant_bone", MapColor.SAND, SoundType.BONE_BLOCK);
    public static final Supplier<Block> SOUL_CINDER =
            glowingRock("soul_cinder", MapColor.COLOR_LIGHT_BLUE, 7);
    public static final Supplier<Block> MYCEL_FLESH = soft("mycel_flesh", MapColor.SAND, SoundType.FUNGUS, 0);
    public static final Supplier<Block> MYCEL_CRIMSON = soft("mycel_crimson", MapColor.CRIMSON_NYLIUM,
            SoundType.NYLIUM, 0);
    public static final Supplier<Block> MYCEL_WARPED = soft("mycel_warped", MapColor.WARPED_NYLIUM,
            SoundType.NYLIUM, 0);
    /**
     * Built inline because no helper combines strength 1.0, a tool requirement, the shroomlight
     * sound and emissive light 13.
     */
    public static final Supplier<Block> GLOW_THREAD = register("glow_thread", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(1.0F).sound(SoundType.SHROOMLIGHT)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 13).emissiveRendering(state -> true));
    public static final Supplier<Block> MYCEL_FELT = soft("mycel_felt", MapColor.WOOL, SoundType.WOOL, 0);

    /**
     * Each fungus family registers a full block, a slab and stairs with the same colour, sound and
     * strength, so all three pieces mine at the same speed. Cap wart uses 0.8 in place of 1.0.
     */
    public static final Supplier<Block> CRIMSON_CAP =
            fungus("crimson_cap", MapColor.COLOR_RED, SoundType.WART_BLOCK, 1.0F);
    public static final Supplier<Block> CRIMSON_CAP_SLAB =
            fungusSlab("crimson_cap_slab", MapColor.COLOR_RED, SoundType.WART_BLOCK, 1.0F);
    /**
     * The stairs receive the CRIMSON_CAP supplier, not the block. fungusStairs calls parent.get()
     * only inside its factory, so the parent must be declared above and resolvable by the time the
     * stairs are built.
     */
    public static final Supplier<Block> CRIMSON_CAP_STAIRS =
            fungusStairs("crimson_cap_stairs", CRIMSON_CAP, MapColor.COLOR_RED, SoundType.WART_BLOCK, 1.0F);

    public static final Supplier<Block> WARPED_CAP =
            fungus("warped_cap", MapColor.WARPED_WART_BLOCK, SoundType.WART_BLOCK, 1.0F);
    public static final Supplier<Block> WARPED_CAP_SLAB =
            fungusSlab("warped_cap_slab", MapColor.WARPED_WART_BLOCK, SoundType.WART_BLOCK, 1.0F);
    public static final Supplier<Block> WARPED_CAP_STAIRS =
            fungusStairs("warped_cap_stairs", WARPED_CAP, MapColor.WARPED_WART_BLOCK, SoundType.WART_BLOCK, 1.0F);

    public static final Supplier<Block> PALE_CAP =
            fungus("pale_cap", MapColor.TERRACOTTA_WHITE, SoundType.WART_BLOCK, 1.0F);
    public static final Supplier<Block> PALE_CAP_SLAB =
            fungusSlab("pale_cap_slab", MapColor.TERRACOTTA_WHITE, SoundType.WART_BLOCK, 1.0F);
    public static final Supplier<Block> PALE_CAP_STAIRS =
            fungusStairs("pale_cap_stairs", PALE_CAP, MapColor.TERRACOTTA_WHITE, SoundType.WART_BLOCK, 1.0F);

    public static final Supplier<Block> CAP_WART =
            fungus("cap_wart", MapColor.SNOW, SoundType.WART_BLOCK, 0.8F);
    public static final Supplier<Block> CAP_WART_SLAB =
            fungusSlab("cap_wart_slab", MapColor.SNOW, SoundType.WART_BLOCK, 0.8F);
    public static final Supplier<Block> CAP_WART_STAIRS =
            fungusStairs("cap_wart_stairs", CAP_WART, MapColor.SNOW, SoundType.WART_BLOCK, 0.8F);

    /**
     * Registered as a RotatedPillarBlock directly, because fungus always builds a plain Block. The
     * pillar type gives the stalk an axis like a log, while its slab and stairs below are ordinary
     * shapes.
     */
    public static final Supplier<Block> FUNGAL_STALK =
            register("fungal_stalk", props -> new RotatedPillarBlock(props),
                    fungusProperties(MapColor.TERRACOTTA_WHITE, SoundType.STEM, 1.5F));
    public static final Supplier<Block> FUNGAL_STALK_SLAB =
            fungusSlab("fungal_stalk_slab", MapColor.TERRACOTTA_WHITE, SoundType.STEM, 1.5F);
    public static final Supplier<Block> FUNGAL_STALK_STAIRS =
            fungusStairs("fungal_stalk_stairs", FUNGAL_STALK, MapColor.TERRACOTTA_WHITE, SoundType.STEM, 1.5F);

    public static final Supplier<Block> WITHERED_STALK =
            register("withered_stalk", props -> new RotatedPillarBlock(props),
                    fungusProperties(MapColor.TERRACOTTA_BROWN, SoundType.STEM, 1.5F));
    public static final Supplier<Block> WITHERED_STALK_SLAB =
            fungusSlab("withered_stalk_slab", MapColor.TERRACOTTA_BROWN, SoundType.STEM, 1.5F);
    public static final Supplier<Block> WITHERED_STALK_STAIRS =
            fungusStairs("withered_stalk_stairs", WITHERED_STALK, MapColor.TERRACOTTA_BROWN, SoundType.STEM, 1.5F);

    /**
     * Gills reuse fungusProperties, then add light 15 (the top of the scale) and emissive
     * rendering to the returned Properties.
     */
    public static final Supplier<Block> CAP_GILLS =
            register("cap_gills", props -> new RotatedPillarBlock(props),
                    fungusProperties(MapColor.GOLD, SoundType.SHROOMLIGHT, 0.8F)
                            .lightLevel(state -> 15).emissiveRendering(state -> true));
    public static final Supplier<Block> GLOW_CAP =
            register("glow_cap", Block::new,
                    fungusProperties(MapColor.COLOR_LIGHT_GREEN, SoundType.SHROOMLIGHT, 0.6F)
                            .lightLevel(state -> 14).emissiveRendering(state -> true));
    /**
     * Built with rock, so although it sounds like glass it is a normal opaque cube. It also needs
     * the right tool and resists blasts at 6.0, unlike the glassy blocks.
     */
    public static final Supplier<Block> WEEPING_GLASS =
            rock("weeping_glass", MapColor.COLOR_BLACK, SoundType.GLASS);
    public static final Supplier<Block> TEAR_VEIN =
            glowingRock("tear_vein", MapColor.COLOR_PURPLE, 8);
    public static final Supplier<Block> GLASS_SHARDS =
            soft("glass_shards", MapColor.COLOR_PURPLE, SoundType.GLASS, 0);
    public static final Supplier<Block> PELE_TEAR =
            glowingCrystal("pele_tear", MapColor.COLOR_PURPLE, 12);

    public static final Supplier<Block> METHANE_ICE =
            translucentIce("methane_ice", MapColor.COLOR_CYAN, 4);
    public static final Supplier<Block> CHONDRITE =
            rock("chondrite", MapColor.TERRACOTTA_LIGHT_GRAY, SoundType.TUFF);
    public static final Supplier<Block> ASTEROID_REGOLITH =
            soil("asteroid_regolith", MapColor.TERRACOTTA_WHITE);
    /**
     * Two-argument strength sets hardness and blast resistance separately. Nickel-iron takes 3.5
     * and 8.0, tougher than the 1.5 and 6.0 of the rock helper.
     */
    public static final Supplier<Block> NICKEL_IRON =
            register("nickel_iron", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.5F, 8.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops());
    public static final Supplier<Block> CARBONACEOUS_CHONDRITE =
            rock("carbonaceous_chondrite", MapColor.COLOR_BLACK, SoundType.DEEPSLATE);
    public static final Supplier<Block> PALLASITE =
            register("pallasite", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GREEN).strength(3.0F, 8.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops());
    public static final Supplier<Block> TROJAN_REGOLITH =
            soil("trojan_regolith", MapColor.TERRACOTTA_RED);
    /**
     * Inline rather than ice(), because it needs light 4 and strength 0.8 while keeping the ice
     * friction of 0.98.
     */
    public static final Supplier<Block> COMET_ICE =
            register("comet_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE).strength(0.8F).friction(0.98F)
                    .sound(SoundType.GLASS).lightLevel(state -> 4));
    public static final Supplier<Block> NITROGEN_ICE = ice("nitrogen_ice", MapColor.TERRACOTTA_WHITE);
    public static final Supplier<Block> THOLIN_CRUST =
            soil("tholin_crust", MapColor.TERRACOTTA_ORANGE);
    public static final Supplier<Block> CERES_REGOLITH =
            soil("ceres_regolith", MapColor.TERRACOTTA_GRAY);
    public static final Supplier<Block> CERES_CLAY =
            rock("ceres_clay", MapColor.DEEPSLATE, SoundType.TUFF);
    public static final Supplier<Block> CERES_RUBBLE =
            soil("ceres_rubble", MapColor.TERRACOTTA_GRAY);
    public static final Supplier<Block> CERES_EJECTA =
            soil("ceres_ejecta", MapColor.COLOR_LIGHT_GRAY);
    public static final Supplier<Block> OCCATOR_SALT =
            register("occator_salt", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(1.0F, 3.0F).sound(SoundType.CALCITE));
    public static final Supplier<Block> BRINE_ICE =
            register("brine_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.CLAY).strength(0.8F, 2.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> EUROPA_ICE =
            register("europa_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(1.0F, 3.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> BAND_ICE =
            register("band_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BROWN).strength(1.0F, 3.0F)
                    .sound(SoundType.GLASS));
    public static final Supplier<Block> SERPENTINITE =
            rock("serpentinite", MapColor.COLOR_GREEN, SoundType.DEEPSLATE);
    public static final Supplier<Block> SMOKER_SULFIDE =
            rock("smoker_sulfide", MapColor.COLOR_BLACK, SoundType.BASALT);
    public static final Supplier<Block> GLOW_ICE =
            register("glow_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WARPED_WART_BLOCK).strength(1.0F, 3.0F)
                    .sound(SoundType.GLASS).lightLevel(state -> 10));
    public static final Supplier<Block> VENT_MAT =
            soft("vent_mat", MapColor.COLOR_ORANGE, SoundType.MOSS, 8);
    /**
     * The vents get their own block classes. The properties here only set colour, sound, strength
     * and light.
     */
    public static final Supplier<Block> GEYSER_VENT =
            register("geyser_vent", props -> new GeyserVentBlock(props), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(1.0F, 3.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> SMOKER_VENT =
            register("smoker_vent", props -> new SmokerVentBlock(props), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F)
                    .sound(SoundType.BASALT).requiresCorrectToolForDrops()
                    .lightLevel(state -> 4));
    public static final Supplier<Block> ENCELADUS_SNOW =
            register("enceladus_snow", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(0.4F).sound(SoundType.SNOW));
    public static final Supplier<Block> ENCELADUS_ICE =
            register("enceladus_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE).strength(1.0F, 3.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> TIGER_ICE =
            register("tiger_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(1.0F, 3.0F)
                    .sound(SoundType.GLASS).lightLevel(state -> 7));
    /**
     * TIGER_VENT and NITROGEN_VENT share PlumeVentBlock and are told apart by the
     * PlumeVentBlock.Kind passed first. They also differ in colour and light.
     */
    public static final Supplier<Block> TIGER_VENT =
            register("tiger_vent",
                    props -> new PlumeVentBlock(PlumeVentBlock.Kind.TIGER, props),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(1.0F, 3.0F).sound(SoundType.GLASS).lightLevel(state -> 7));
    /**
     * Resistance 1200 keeps explosions from clearing organ pipes, while hardness 3.0 still lets
     * the right tool mine them.
     */
    public static final Supplier<Block> ORGAN_PIPE =
            register("organ_pipe", props -> new OrganPipeBlock(props),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                            .strength(3.0F, 1200.0F)
                            .sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops()
                            .lightLevel(state -> 9));
    public static final Supplier<Block> MIRANDA_REGOLITH =
            soil("miranda_regolith", MapColor.COLOR_LIGHT_GRAY);
    public static final Supplier<Block> MIRANDA_ICE =
            rock("miranda_ice", MapColor.COLOR_GRAY, SoundType.DEEPSLATE);
    public static final Supplier<Block> MIRANDA_BRIGHT =
            register("miranda_bright", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.QUARTZ).strength(1.0F, 3.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> MIRANDA_DARK =
            rock("miranda_dark", MapColor.COLOR_BLACK, SoundType.DEEPSLATE);
    /**
     * Drift snow breaks almost at once at strength 0.3 and uses the powder-snow sound.
     */
    public static final Supplier<Block> VERONA_DRIFT =
            register("verona_drift", props -> new DriftBlock(props), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(0.3F).sound(SoundType.POWDER_SNOW));
    public static final Supplier<Block> CHEVRONITE_BLOCK =
            register("chevronite_block", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 6.0F)
                    .sound(SoundType.AMETHYST).requiresCorrectToolForDrops());
    public static final Supplier<Block> CHEVRONITE_TILES =
            register("chevronite_tiles", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.QUARTZ).strength(2.0F, 6.0F)
                    .sound(SoundType.CALCITE).requiresCorrectToolForDrops());
    public static final Supplier<Block> CHEVRONITE_LAMP =
            register("chevronite_lamp", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(0.8F)
                    .sound(SoundType.AMETHYST).lightLevel(state -> 15));
    public static final Supplier<Block> NITROGEN_FROST =
            register("nitrogen_frost", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK).strength(0.4F).sound(SoundType.SNOW));
    public static final Supplier<Block> CANTALOUPE_CRUST =
            rock("cantaloupe_crust", MapColor.CLAY, SoundType.CALCITE);
    public static final Supplier<Block> PLUME_DUST =
            soil("plume_dust", MapColor.TERRACOTTA_BROWN);
    public static final Supplier<Block> WALLED_ICE =
            register("walled_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE).strength(1.0F, 3.0F).sound(SoundType.GLASS)
                    .friction(0.98F));
    public static final Supplier<Block> NITROGEN_VENT =
            register("nitrogen_vent",
                    props -> new PlumeVentBlock(PlumeVentBlock.Kind.NITROGEN, props),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK)
                            .strength(1.0F, 3.0F).sound(SoundType.GLASS));
    /**
     * Hardness 30 makes anchor iron twenty times slower to mine than the 1.5 of the rock helper.
     * Resistance 1200 matches the organ pipe.
     */
    public static final Supplier<Block> ANCHOR_IRON =
            register("anchor_iron", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(30.0F, 1200.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops());
    public static final Supplier<Block> ANCHOR_RUNE =
            register("anchor_rune", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN).strength(30.0F, 1200.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops()
                    .lightLevel(state -> 12));
    public static final Supplier<Block> SPUTNIK_ICE =
            register("sputnik_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(0.8F, 2.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> SPUTNIK_TROUGH =
            register("sputnik_trough", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_LIGHT_GRAY).strength(0.8F, 2.0F)
                    .sound(SoundType.GLASS));
    public static final Supplier<Block> PLUTO_BEDROCK =
            rock("pluto_bedrock", MapColor.COLOR_LIGHT_BLUE, SoundType.CALCITE);
    public static final Supplier<Block> BLADED_ICE =
            register("bladed_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND).strength(1.0F, 3.0F).sound(SoundType.GLASS));
    public static final Supplier<Block> DARK_THOLIN =
            soil("dark_tholin", MapColor.TERRACOTTA_RED);
    public static final Supplier<Block> CHARON_ICE =
            register("charon_ice", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(1.0F, 3.0F)
                    .sound(SoundType.GLASS));

    /**
     * machine builds an ObservatoryBlock on every call, so station walls, trims and lamps share
     * that class. The tab and order value given here are passed straight on to ModItems.
     */
    public static final Supplier<Block> STATION_WALL =
            machine("station_wall", ModTab.BASE, 0, MapColor.QUARTZ, SoundType.COPPER, 0);
    public static final Supplier<Block> STATION_TRIM =
            machine("station_trim", ModTab.BASE, 0, MapColor.COLOR_BLUE, SoundType.COPPER, 0);
    public static final Supplier<Block> STATION_FLOOR =
            machine("station_floor", ModTab.BASE, 0, MapColor.COLOR_GRAY, SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> STATION_LAMP =
            machine("station_lamp", ModTab.BASE, 0, MapColor.GOLD, SoundType.GLASS, 15);
    /**
     * Uses the five-argument register so the window lands in the BASE tab. TranslucentBlock with
     * noOcclusion and the four false predicates lets light and view pass, keeps mobs from spawning
     * on it, and stops it conducting redstone or suffocating.
     */
    public static final Supplier<Block> STATION_WINDOW = register("station_window", ModTab.BASE, 0,
            TranslucentBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.0F, 6.0F).sound(SoundType.GLASS).noOcclusion()
                    .isValidSpawn((s, g, p, e) -> false)
                    .isRedstoneConductor((s, g, p) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, v) -> false));
    /**
     * randomTicks makes the game deliver random ticks to HydroponicsBlock. Without the flag none
     * arrive.
     */
    public static final Supplier<Block> HYDROPONICS =
            register("hydroponics", ModTab.BASE, 1, HydroponicsBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                            .strength(3.0F, 6.0F).sound(SoundType.COPPER)
                            .requiresCorrectToolForDrops().randomTicks()
                            .lightLevel(state -> 10));
    /**
     * A plain Block with wood sound and no tool requirement, placed in the BASE tab at order 1.
     */
    public static final Supplier<Block> DRAFTING_TABLE =
            register("drafting_table", ModTab.BASE, 1, Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                            .strength(2.5F).sound(SoundType.WOOD));
    public static final Supplier<Block> METEORITE =
            rock("meteorite", MapColor.COLOR_BLACK, SoundType.DEEPSLATE);
    public static final Supplier<Block> METEORIC_IRON =
            register("meteoric_iron", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0F, 6.0F)
                    .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops());
    /**
     * Emissive light 10 with hardness 4.0 and resistance 9.0, plus the ancient-debris sound, set
     * on a MeteoriteCoreBlock.
     */
    public static final Supplier<Block> METEORITE_CORE =
            register("meteorite_core", MeteoriteCoreBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.FIRE).strength(4.0F, 9.0F)
                    .sound(SoundType.ANCIENT_DEBRIS).requiresCorrectToolForDrops()
                    .lightLevel(state -> 10).emissiveRendering(state -> true));

    /**
     * These all go to the FLIGHT tab at order 2. The gravity pylon, void pier, rift socket and
     * heat pier emit light; the platings and the telescope pier do not.
     */
    public static final Supplier<Block> OBSERVATORY_PLATING =
            machine("observatory_plating", ModTab.FLIGHT, 2, MapColor.COLOR_BLUE,
                    SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> TELESCOPE_PIER =
            machine("telescope_pier", ModTab.FLIGHT, 2, MapColor.COLOR_BLUE,
                    SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> GRAVITY_PYLON =
            machine("gravity_pylon", ModTab.FLIGHT, 2, MapColor.COLOR_PURPLE,
                    SoundType.AMETHYST, 7);
    public static final Supplier<Block> VOID_PLATING =
            machine("void_plating", ModTab.FLIGHT, 2, MapColor.COLOR_MAGENTA, SoundType.STONE, 0);
    public static final Supplier<Block> VOID_PIER =
            machine("void_pier", ModTab.FLIGHT, 2, MapColor.COLOR_MAGENTA, SoundType.STONE, 4);
    public static final Supplier<Block> RIFT_SOCKET =
            machine("rift_socket", ModTab.FLIGHT, 2, MapColor.COLOR_BLACK, SoundType.STONE, 6);
    public static final Supplier<Block> SCORCHED_PLATING =
            machine("scorched_plating", ModTab.FLIGHT, 2, MapColor.COLOR_BLACK, SoundType.BASALT, 0);
    public static final Supplier<Block> HEAT_PIER =
            machine("heat_pier", ModTab.FLIGHT, 2, MapColor.COLOR_BLACK, SoundType.BASALT, 5);

    static {
        // Each registerBlocks call runs once, here, during class initialization. The blocks it
        // registers therefore get their register calls after HEAT_PIER and before TELESCOPE_PART,
        // and reordering these static blocks changes that sequence.
        ModYard.registerBlocks();
    }

    static {
        ModStations.registerBlocks();
    }

    static {
        ModRiftEnd.registerBlocks();
    }

    static {
        ModLoom.registerBlocks();
    }

    static {
        ModOrbital.registerBlocks();
    }

    static {
        ModRadio.registerBlocks();
    }

    static {
        ModComfort.registerBlocks();
    }

    static {
        ModKuiper.registerBlocks();
    }

    static {
        ModWanderer.registerBlocks();
    }

    static {
        ModScript.registerBlocks();
    }

    static {
        ModRingwrightKit.registerBlocks();
    }

    static {
        ModRoadMarks.registerBlocks();
    }

    static {
        ModStarGear.registerBlocks();
    }

    /**
     * Registered straight through BLOCKS, so this file files no block item for it, and setId(key)
     * has to be applied inside the factory by hand. IMMOVEABLE keeps pistons from moving it.
     */
    public static final Supplier<TelescopePartBlock> TELESCOPE_PART = BLOCKS.register("telescope_part",
            key -> new TelescopePartBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE)
                    .strength(3.0F, 6.0F).sound(SoundType.NETHERITE_BLOCK)
                    .requiresCorrectToolForDrops().noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
                    .isValidSpawn((s, g, p, e) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, v) -> false).setId(key)));

    /**
     * rocketPart places each component in the FLIGHT tab at order 4 as a RocketComponentBlock. The
     * last number is its constant light.
     */
    public static final Supplier<Block> LAUNCH_PAD = rocketPart("launch_pad",
            MapColor.COLOR_GRAY, SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> ROCKET_ENGINE = rocketPart("rocket_engine",
            MapColor.COLOR_GRAY, SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> FUEL_TANK = rocketPart("fuel_tank",
            MapColor.QUARTZ, SoundType.COPPER, 0);
    public static final Supplier<Block> ROCKET_HULL = rocketPart("rocket_hull",
            MapColor.QUARTZ, SoundType.COPPER, 4);
    public static final Supplier<Block> NOSE_CONE = rocketPart("nose_cone",
            MapColor.COLOR_RED, SoundType.COPPER, 0);
    public static final Supplier<Block> ROCKET_FIN = rocketPart("rocket_fin",
            MapColor.COLOR_RED, SoundType.COPPER, 0);
    public static final Supplier<Block> BOOSTER = rocketPart("booster",
            MapColor.QUARTZ, SoundType.COPPER, 0);

    public static final Supplier<Block> HEAT_SHIELD = rocketPart("heat_shield",
            MapColor.COLOR_BLACK, SoundType.DEEPSLATE_TILES, 0);
    public static final Supplier<Block> FUSION_ENGINE = rocketPart("fusion_engine",
            MapColor.COLOR_CYAN, SoundType.NETHERITE_BLOCK, 9);
    public static final Supplier<Block> HELIUM_TANK = rocketPart("helium_tank",
            MapColor.COLOR_LIGHT_BLUE, SoundType.COPPER, 3);
    public static final Supplier<Block> HABITAT_MODULE = rocketPart("habitat_module",
            MapColor.QUARTZ, SoundType.COPPER, 6);
    public static final Supplier<Block> SHUTTLE_KEEL = rocketPart("shuttle_keel",
            MapColor.COLOR_BLACK, SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> THREAD_REEL = rocketPart("thread_reel",
            MapColor.COLOR_MAGENTA, SoundType.COPPER, 0);
    public static final Supplier<Block> SHUTTLE_HULL = rocketPart("shuttle_hull",
            MapColor.COLOR_PURPLE, SoundType.COPPER, 4);
    public static final Supplier<Block> SHUTTLE_PROW = rocketPart("shuttle_prow",
            MapColor.QUARTZ, SoundType.COPPER, 7);
    /**
     * Built by bellSkirt, not rocketPart, so its item goes through ModItems.registerLavaFloatItem
     * instead of the ordinary block-item path.
     */
    public static final Supplier<Block> BELL_SKIRT = bellSkirt();
    public static final Supplier<Block> BELL_CROWN = rocketPart("bell_crown",
            MapColor.COLOR_ORANGE, SoundType.NETHERITE_BLOCK, 0);
    public static final Supplier<Block> BELL_WINCH = rocketPart("bell_winch",
            MapColor.COLOR_GRAY, SoundType.CHAIN, 0);
    /**
     * Like TELESCOPE_PART, this helper block is registered directly with no item here. It is
     * immovable and see-through, with spawning, suffocation and view blocking turned off.
     */
    public static final Supplier<RocketPartBlock> ROCKET_PART = BLOCKS.register("rocket_part",
            key -> new RocketPartBlock(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(3.0F, 6.0F).sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops().noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
                    .isValidSpawn((s, g, p, e) -> false)
                    .isSuffocating((s, g, p) -> false)
                    .isViewBlocking((s, g, p, v) -> false).setId(key)));

    /**
     * machineBlock takes the block-entity constructor and a list of names that it forwards to
     * ModItems.registerMachine. The refinery passes two names, the charging station five.
     */
    public static final Supplier<MachineBlock> REFINERY = machineBlock("refinery",
            RefineryBlockEntity::new, MapColor.COLOR_ORANGE, List.of("work_off", "rack_display"));
    public static final Supplier<MachineBlock> CHARGING_STATION = machineBlock("charging_station",
            ChargingStationBlockEntity::new, MapColor.COLOR_BLUE,
            List.of("panel_open", "slot0_full", "slot1_full", "slot2_empty", "slot3_empty"));
    /**
     * Light follows the IN_USE property: 9 while true, 4 otherwise. getValue requires IN_USE to be
     * part of DressingTableBlock's state definition.
     */
    public static final Supplier<DressingTableBlock> DRESSING_TABLE =
            BLOCKS.register("dressing_table",
                    key -> new DressingTableBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_CYAN).strength(3.0F, 6.0F)
                            .sound(SoundType.COPPER).requiresCorrectToolForDrops().noOcclusion()
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .lightLevel(state -> state.getValue(DressingTableBlock.IN_USE) ? 9 : 4)
                            .setId(key)));
    static {
        // Placed in a static block after the field so DRESSING_TABLE is already assigned when it
        // reaches ModItems. It goes to the BASE tab at order 4.
        ModItems.registerMachine("dressing_table", DRESSING_TABLE,
                List.of("work_off", "spin"), ModTab.BASE, 4);
    }

    /**
     * Per-kind map of per-mark device blocks. EnumMap keeps both levels in enum declaration order.
     * The field must stay above the static block that fills it, or that block would be an illegal
     * forward reference.
     */
    private static final Map<Kind, Map<Mark, Supplier<DeviceBlock>>> DEVICES = new EnumMap<>(Kind.class);

    static {
        // One block and one item are registered for each mark that kind.marks() lists. A kind with
        // an empty list still gets an empty inner map, so DEVICES holds every Kind.
        for (Kind kind : Kind.values()) {
            Map<Mark, Supplier<DeviceBlock>> marks = new EnumMap<>(Mark.class);
            for (Mark mark : kind.marks()) {
                // kind.id(mark) gives the registry name, and kind.shape().create chooses the
                // concrete DeviceBlock. Light is kind.light() while WORKING is true and 0
                // otherwise. kind and mark are fresh on each iteration, so every factory captures
                // its own pair.
                Supplier<DeviceBlock> device = BLOCKS.register(kind.id(mark),
                        key -> kind.shape().create(kind, mark, BlockBehaviour.Properties.of()
                                .mapColor(MapColor.METAL).strength(3.0F, 6.0F)
                                .sound(SoundType.COPPER).requiresCorrectToolForDrops().noOcclusion()
                                .pushReaction(PushReaction.IMMOVEABLE)
                                .lightLevel(state -> state.getValue(DeviceBlock.WORKING) ? kind.light() : 0)
                                .setId(key)));
                marks.put(mark, device);
                // The order value is 10 plus the kind's ordinal: the first Kind gets 10, the third
                // 12. All devices share the BASE tab.
                ModItems.registerDevice(kind, mark, device, ModTab.BASE, 10 + kind.ordinal());
            }
            DEVICES.put(kind, marks);
        }
    }

    /**
     * Returns null when the mark is not among kind.marks(), since the inner map then has no entry.
     * kind must not be null: DEVICES.get(null) yields null and the second get throws.
     */
    public static Supplier<DeviceBlock> device(Kind kind, Mark mark) {
        return DEVICES.get(kind).get(mark);
    }

    /** Every mark of one kind, in {@link Mark} order. */
    public static List<Supplier<DeviceBlock>> devices(Kind kind) {
        // EnumMap.values walks the marks by ordinal, and List.copyOf returns an unmodifiable
        // snapshot, so callers cannot add or remove devices through it. A kind with no marks gives
        // an empty list.
        return List.copyOf(DEVICES.get(kind).values());
    }

    /**
     * The pole and the bushing below are both RelayBlock, told apart by the boolean passed first.
     * Their items are registered in a static block further down.
     */
    public static final Supplier<RelayBlock> WIRE_POLE = BLOCKS.register("wire_pole",
            key -> new RelayBlock(false, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops()
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE).setId(key)));

    /**
     * The resonator, mirror and prism fields are typed Supplier<RelayBlock> although they build
     * ResonatorBlock and OpticBlock, so callers see only the RelayBlock type.
     */
    public static final Supplier<RelayBlock> RESONATOR = BLOCKS.register("resonator",
            key -> new ResonatorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops()
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(state -> 6).setId(key)));

    /**
     * The mirror and prism share OpticBlock and differ by OpticBlock.Kind. Neither requires a tool
     * for drops.
     */
    public static final Supplier<RelayBlock> BEAM_MIRROR = BLOCKS.register("beam_mirror",
            key -> new OpticBlock(OpticBlock.Kind.MIRROR,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.5F, 6.0F)
                            .sound(SoundType.METAL).noOcclusion()
                            .pushReaction(PushReaction.IMMOVEABLE).setId(key)));

    public static final Supplier<RelayBlock> BEAM_PRISM = BLOCKS.register("beam_prism",
            key -> new OpticBlock(OpticBlock.Kind.PRISM,
                    BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(1.5F, 6.0F)
                            .sound(SoundType.GLASS).noOcclusion()
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .lightLevel(state -> 4).setId(key)));

    /**
     * Hardness 4.0 and resistance 12.0 make this the toughest of the energy blocks declared here.
     */
    public static final Supplier<EntangledBlock> ENTANGLED_RESONATOR = BLOCKS.register("entangled_resonator",
            key -> new EntangledBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(4.0F, 12.0F).sound(SoundType.AMETHYST)
                    .requiresCorrectToolForDrops().noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(state -> 9).setId(key)));

    /**
     * Unlike the pole, the bushing omits noOcclusion, so it hides neighbouring faces like a full
     * cube.
     */
    public static final Supplier<RelayBlock> WIRE_BUSHING = BLOCKS.register("wire_bushing",
            key -> new RelayBlock(true, BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(3.0F, 6.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.IMMOVEABLE).setId(key)));

    /**
     * The oxygen and fuel pipes share AirPipeBlock, set apart by the boolean. Neither sets a push
     * reaction, so pistons treat them by the default rule.
     */
    public static final Supplier<AirPipeBlock> OXYGEN_PIPE = BLOCKS.register("oxygen_pipe",
            key -> new AirPipeBlock(false, BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(2.0F, 6.0F).sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops().noOcclusion().setId(key)));

    public static final Supplier<AirPipeBlock> FUEL_PIPE = BLOCKS.register("fuel_pipe",
            key -> new AirPipeBlock(true, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE).strength(2.0F, 6.0F).sound(SoundType.COPPER)
                    .requiresCorrectToolForDrops().noOcclusion().setId(key)));

    /**
     * The mail tube needs no tool for drops and uses the copper-bulb sound.
     */
    public static final Supplier<MailTubeBlock> MAIL_TUBE = BLOCKS.register("mail_tube",
            key -> new MailTubeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(1.0F, 4.0F).sound(SoundType.COPPER_BULB).noOcclusion().setId(key)));

    public static final Supplier<AirlockBlock> AIRLOCK_DOOR = BLOCKS.register("airlock_door",
            key -> new AirlockBlock(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(4.0F, 8.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops()
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE).setId(key)));

    /**
     * noLootTable means breaking the part drops nothing itself. Both airlock blocks get their item
     * from one registerAirlock call further down.
     */
    public static final Supplier<AirlockPartBlock> AIRLOCK_PART = BLOCKS.register("airlock_part",
            key -> new AirlockPartBlock(BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(4.0F, 8.0F).sound(SoundType.COPPER).requiresCorrectToolForDrops()
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE).noLootTable().setId(key)));

    static {
        // Second run of feature registrars, in the same source-order sequence as the first run.
        ModOres.registerBlocks();
    }

    static {
        ModFluids.registerBlocks();
    }

    static {
        ModFamilies.registerBlocks();
    }

    static {
        ModDungeonSets.registerBlocks();
    }

    static {
        ModDecor.registerBlocks();
    }

    static {
        ModFlora.registerBlocks();
    }

    static {
        ModIoTitan.registerBlocks();
    }

    static {
        ModRealmSpace.registerBlocks();
    }

    static {
        ModStellar.registerBlocks();
    }

    static {
        ModTabby.registerBlocks();
    }

    static {
        ModEpilogue.registerBlocks();
    }

    static {
        ModMagnetar.registerBlocks();
    }

    static {
        ModFocus.registerBlocks();
    }

    static {
        ModWeave.registerBlocks();
    }

    static {
        ModDeep.registerBlocks();
    }

    static {
        ModDeepLands.registerBlocks();
    }

    static {
        ModFarDecor.registerBlocks();
    }

    static {
        // Runs between the ModFarDecor and ModDecks registrations. Any ModBlocks field it reads
        // that is assigned further down is still null at that point.
        FarPlaces.bootstrap();
    }

    static {
        ModDecks.registerBlocks();
    }

    static {
        ModAnomalyBlocks.registerBlocks();
    }

    static {
        ModDepthsEnd.registerBlocks();
    }

    static {
        ModBlindSpots.registerBlocks();
    }

    static {
        ModCrucible.registerBlocks();
    }

    static {
        ModComets.registerBlocks();
    }

    static {
        // Items for the relay, optic, pipe, mail and airlock blocks declared above are registered
        // together here. The pole, resonator, mirror, prism and entangled resonator use
        // registerMachine with the one-entry list "idle". The bushing, pipes and tube get a plain
        // block item. All go to BASE at order 2.
        ModItems.registerMachine("wire_pole", WIRE_POLE, List.of("idle"), ModTab.BASE, 2);
        ModItems.registerMachine("resonator", RESONATOR, List.of("idle"), ModTab.BASE, 2);
        ModItems.registerBlockItem("wire_bushing", WIRE_BUSHING, ModTab.BASE, 2);
        ModItems.registerMachine("beam_mirror", BEAM_MIRROR, List.of("idle"), ModTab.BASE, 2);
        ModItems.registerMachine("beam_prism", BEAM_PRISM, List.of("idle"), ModTab.BASE, 2);
        ModItems.registerMachine("entangled_resonator", ENTANGLED_RESONATOR, List.of("idle"), ModTab.BASE, 2);
        ModItems.registerBlockItem("oxygen_pipe", OXYGEN_PIPE, ModTab.BASE, 2);
        ModItems.registerBlockItem("fuel_pipe", FUEL_PIPE, ModTab.BASE, 2);
        ModItems.registerBlockItem("mail_tube", MAIL_TUBE, ModTab.BASE, 2);
        ModItems.registerAirlock(AIRLOCK_DOOR, AIRLOCK_PART);
    }

    /**
     * One rocket block per RocketTier, filled below in tier declaration order.
     */
    private static final Map<RocketTier, Supplier<RocketBlock>> ROCKETS = new EnumMap<>(RocketTier.class);

    static {
        for (RocketTier tier : RocketTier.values()) {
            // tier.id() names each rocket. Light is 6 only while ASSEMBLED is true.
            Supplier<RocketBlock> rocket = BLOCKS.register(tier.id(),
                    key -> new RocketBlock(tier, BlockBehaviour.Properties.of()
                            .mapColor(MapColor.QUARTZ).strength(3.0F, 6.0F).sound(SoundType.COPPER)
                            .requiresCorrectToolForDrops().noOcclusion()
                            .pushReaction(PushReaction.IMMOVEABLE)
                            .lightLevel(state -> state.getValue(RocketBlock.ASSEMBLED) ? 6 : 0)
                            .setId(key)));
            ROCKETS.put(tier, rocket);
            // The item is registered in the same iteration as its block, so every tier has both
            // before the loop ends.
            ModItems.registerRocket(tier, rocket);
        }
    }

    /**
     * Non-null for every tier, since the loop above stores each RocketTier. It returns null only
     * for a null tier.
     */
    public static Supplier<RocketBlock> rocket(RocketTier tier) {
        return ROCKETS.get(tier);
    }

    /**
     * One telescope block per TelescopeTier, filled below in tier declaration order.
     */
    private static final Map<TelescopeTier, Supplier<TelescopeBlock>>
            TELESCOPES = new EnumMap<>(TelescopeTier.class);

    static {
        for (TelescopeTier tier : TelescopeTier.values()) {
            // The name comes from telescopeName, which is also passed to registerTelescope, so
            // block and item share it. Light is 13 only for an assembled MAGMASCOPE. The &&
            // short-circuits, so other tiers never read ASSEMBLED and always give 0.
            Supplier<TelescopeBlock> telescope = BLOCKS.register(telescopeName(tier),
                    key -> new TelescopeBlock(tier, BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE).strength(1.5F)
                            .sound(SoundType.COPPER)
                            .lightLevel(state -> tier == TelescopeTier.MAGMASCOPE
                                    && state.getValue(TelescopeBlock.ASSEMBLED) ? 13 : 0)
                            .noOcclusion().pushReaction(PushReaction.IMMOVEABLE).setId(key)));
            TELESCOPES.put(tier, telescope);
            ModItems.registerTelescope(tier, telescopeName(tier), telescope);
        }
    }

    /**
     * Non-null for every tier stored by the loop above.
     */
    public static Supplier<TelescopeBlock> telescope(TelescopeTier tier) {
        return TELESCOPES.get(tier);
    }

    /**
     * A switch expression with no default, so a new TelescopeTier constant without a case here
     * stops compilation. For example, REFLECTOR maps to "reflector_telescope", while ASTROGRAPH
     * keeps its bare name.
     */
    public static String telescopeName(TelescopeTier tier) {
        return switch (tier) {
            case REFRACTOR -> "refractor_telescope";
            case REFLECTOR -> "reflector_telescope";
            case ASTROGRAPH -> "astrograph";
            case GRAVISCOPE -> "graviscope";
            case RIFTSCOPE -> "riftscope";
            case MAGMASCOPE -> "magmascope";
        };
    }

    /**
     * Private so no instance is made; the class only holds static registrations.
     */
    private ModBlocks() {
    }

    /**
     * The light argument is captured and returned for every state. All parts share hardness 3.0,
     * resistance 6.0 and a tool requirement.
     */
    private static Supplier<Block> rocketPart(String name, MapColor color, SoundType sound,
                                              int lightLevel) {
        return register(name, ModTab.FLIGHT, 4, RocketComponentBlock::new,
                BlockBehaviour.Properties.of().mapColor(color).strength(3.0F, 6.0F).sound(sound)
                        .requiresCorrectToolForDrops().lightLevel(state -> lightLevel));
    }

    /** Its item floats in lava. */
    private static Supplier<Block> bellSkirt() {
        // Same properties as rocketPart, with no light set. The Properties are built once, outside
        // the factory, and stamped with the key inside it.
        BlockBehaviour.Properties base = BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE).strength(3.0F, 6.0F)
                .sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops();
        // Registered directly rather than through register, so the ordinary block item is not
        // created alongside the lava-floating one.
        Supplier<Block> block = BLOCKS.register("bell_skirt",
                key -> new RocketComponentBlock(base.setId(key)));
        // FLIGHT tab and order 4, matching the other rocket parts.
        ModItems.registerLavaFloatItem("bell_skirt", block, ModTab.FLIGHT, 4);
        return block;
    }

    /**
     * Every call yields an ObservatoryBlock with hardness 3.0, resistance 6.0, a tool requirement
     * and a constant light.
     */
    private static Supplier<Block> machine(String name, ModTab tab, int order, MapColor color,
                                           SoundType sound, int lightLevel) {
        return register(name, tab, order, ObservatoryBlock::new,
                BlockBehaviour.Properties.of().mapColor(color).strength(3.0F, 6.0F)
                        .sound(sound).requiresCorrectToolForDrops()
                        .lightLevel(state -> lightLevel));
    }

    /**
     * Single-argument strength sets hardness and resistance to 0.6 each. There is no tool
     * requirement, so soils drop when broken by hand.
     */
    private static Supplier<Block> soil(String name, MapColor color) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.6F).sound(SoundType.SAND));
    }

    /**
     * Hardness 1.5 and resistance 6.0 with a tool requirement, the same figures vanilla stone
     * uses.
     */
    private static Supplier<Block> rock(String name, MapColor color, SoundType sound) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.5F, 6.0F).sound(sound)
                .requiresCorrectToolForDrops());
    }

    /**
     * Same strength and tool rule as rock, with a fixed basalt sound and a constant light.
     */
    private static Supplier<Block> glowingRock(String name, MapColor color, int lightLevel) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.5F, 6.0F).sound(SoundType.BASALT)
                .requiresCorrectToolForDrops().lightLevel(state -> lightLevel));
    }

    /**
     * Differs from glowingCrystal only by leaving out emissive rendering.
     */
    private static Supplier<Block> crystal(String name, MapColor color, int lightLevel) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.5F).sound(SoundType.AMETHYST)
                .requiresCorrectToolForDrops().lightLevel(state -> lightLevel));
    }

    /**
     * Emissive rendering draws the block at full brightness whatever the surrounding light.
     */
    private static Supplier<Block> glowingCrystal(String name, MapColor color, int lightLevel) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.5F).sound(SoundType.AMETHYST)
                .requiresCorrectToolForDrops().lightLevel(state -> lightLevel)
                .emissiveRendering(state -> true));
    }

    /**
     * A plain Block with strength 1.0 and no tool requirement. It still occludes neighbours,
     * unlike translucentGlass.
     */
    private static Supplier<Block> glassy(String name, MapColor color, int lightLevel) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.0F).sound(SoundType.GLASS)
                .lightLevel(state -> lightLevel));
    }

    /**
     * Soil strength and no tool requirement, but the caller picks both the sound and the light.
     */
    private static Supplier<Block> soft(String name, MapColor color, SoundType sound, int lightLevel) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.6F).sound(sound).lightLevel(state -> lightLevel));
    }

    /**
     * Returns fresh Properties on each call, so light added by one caller (as CAP_GILLS does) does
     * not leak into other blocks. No tool requirement is set.
     */
    private static BlockBehaviour.Properties fungusProperties(MapColor color, SoundType sound,
                                                              float strength) {
        return BlockBehaviour.Properties.of().mapColor(color).strength(strength).sound(sound);
    }

    /**
     * Plain full block on the shared fungus properties.
     */
    private static Supplier<Block> fungus(String name, MapColor color, SoundType sound,
                                          float strength) {
        return register(name, Block::new, fungusProperties(color, sound, strength));
    }

    /**
     * SlabBlock on the same properties as its full block, so both halves and the double slab break
     * alike.
     */
    private static Supplier<Block> fungusSlab(String name, MapColor color, SoundType sound,
                                              float strength) {
        return register(name, SlabBlock::new, fungusProperties(color, sound, strength));
    }

    /**
     * FamilyStairBlock receives the parent's default state, read through parent.get() only when
     * the factory runs.
     */
    private static Supplier<Block> fungusStairs(String name, Supplier<Block> parent, MapColor color,
                                                SoundType sound, float strength) {
        return register(name, props -> new FamilyStairBlock(parent.get().defaultBlockState(), props),
                fungusProperties(color, sound, strength));
    }

    /**
     * noOcclusion plus the four false predicates make the block see-through. Mobs cannot spawn on
     * it, it does not conduct redstone, it never suffocates and it does not block view.
     */
    private static Supplier<Block> translucentGlass(String name, MapColor color, int lightLevel) {
        return register(name, TranslucentBlock::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(1.0F).sound(SoundType.AMETHYST).noOcclusion()
                .lightLevel(state -> lightLevel)
                .isValidSpawn((s, g, p, e) -> false)
                .isRedstoneConductor((s, g, p) -> false)
                .isSuffocating((s, g, p) -> false)
                .isViewBlocking((s, g, p, v) -> false));
    }

    /**
     * Friction 0.98 replaces the default 0.6, so entities slide as on ice. Strength 0.5 needs no
     * tool.
     */
    private static Supplier<Block> ice(String name, MapColor color) {
        return register(name, Block::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.5F).friction(0.98F).sound(SoundType.GLASS));
    }

    /**
     * The ice strength and friction combined with the see-through flags of translucentGlass.
     */
    private static Supplier<Block> translucentIce(String name, MapColor color, int lightLevel) {
        return register(name, TranslucentBlock::new, BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.5F).friction(0.98F).sound(SoundType.GLASS)
                .noOcclusion().lightLevel(state -> lightLevel)
                .isValidSpawn((s, g, p, e) -> false)
                .isRedstoneConductor((s, g, p) -> false)
                .isSuffocating((s, g, p) -> false)
                .isViewBlocking((s, g, p, v) -> false));
    }

    /**
     * The particleTint argument goes to CloudBlock unchanged. Strength 0.2, noOcclusion and the
     * false predicates make clouds soft and see-through. dynamicShape marks the shape as varying
     * with state, and the POPPED push reaction sets how pistons treat them.
     */
    private static Supplier<Block> cloud(String name, MapColor color, int particleTint) {
        return register(name, props -> new CloudBlock(particleTint, props),
                BlockBehaviour.Properties.of().mapColor(color).strength(0.2F)
                        .sound(SoundType.POWDER_SNOW).noOcclusion().dynamicShape()
                        .pushReaction(PushReaction.POPPED)
                        .isValidSpawn((s, g, p, e) -> false)
                        .isRedstoneConductor((s, g, p) -> false)
                        .isSuffocating((s, g, p) -> false)
                        .isViewBlocking((s, g, p, v) -> false));
    }

    private static final int DUNGEON = 3;

    /**
     * Blank finals; the compiler requires the static block below to assign each of them exactly
     * once before class initialization ends.
     */
    public static final Supplier<Block> SEALED_STONE;

    public static final Supplier<Block> KEYSTONE_SOCKET;
    public static final Supplier<Block> KEYSTONE_SOCKET_FILLED;

    /**
     * Keyed by rune number 1 to 4. Plain, lit and sign variants are kept in separate maps.
     */
    private static final Map<Integer, Supplier<Block>> RUNE_PLATES = new HashMap<>();
    private static final Map<Integer, Supplier<Block>> RUNE_PLATES_LIT = new HashMap<>();
    private static final Map<Integer, Supplier<Block>> RUNE_SIGNS = new HashMap<>();

    public static final Supplier<Block> BEAM_EMITTER;
    public static final Supplier<Block> MIRROR_A;
    public static final Supplier<Block> MIRROR_B;
    public static final Supplier<Block> BEAM_RECEIVER;
    public static final Supplier<Block> BEAM_RECEIVER_LIT;

    public static final Supplier<Block> BOSS_ALTAR;

    public static final Supplier<Block> DUNGEON_TREASURY;
    public static final Supplier<Block> DUNGEON_REFILL;
    public static final Supplier<Block> DUNGEON_AMBIENCE;
    public static final Supplier<Block> GAS_VENT;
    public static final Supplier<Block> BEAM_TRAP;
    public static final Supplier<Block> AMBUSH_CORE;
    public static final Supplier<Block> AMBUSH_BARS;

    public static final Supplier<Block> GATE_FRAME;
    public static final Supplier<Block> GATE_CORE;

    static {
        // Strength -1 makes the block unbreakable outside creative.
        SEALED_STONE = register("sealed_stone", ModTab.WORLDS, 3, SealedBlock::new, dungeonStone()
            .strength(-1.0F, 3_600_000.0F).noLootTable());

        // The empty and filled keystone sockets are separate blocks, chosen by the boolean. The
        // filled one also glows at 10.
        KEYSTONE_SOCKET = register("keystone_socket", ModTab.WORLDS, 3,
            props -> new KeystoneSocketBlock(false, props), dungeonMetal());
        KEYSTONE_SOCKET_FILLED = register("keystone_socket_filled", ModTab.WORLDS, 3,
            props -> new KeystoneSocketBlock(true, props), dungeonMetal()
                .lightLevel(state -> 10));

        // Registers three blocks per number: n = 2 gives rune_plate_2, rune_plate_2_lit and
        // rune_sign_2. That makes twelve blocks for 1 to 4.
        for (int n = 1; n <= 4; n++) {
            // number copies n because a lambda may only capture effectively final locals, and n
            // changes on each pass.
            int number = n;
            RUNE_PLATES.put(n, register("rune_plate_" + n, ModTab.WORLDS, 3,
                props -> new RunePlateBlock(number, false, props), dungeonStone()));
            RUNE_PLATES_LIT.put(n, register("rune_plate_" + n + "_lit", ModTab.WORLDS, 3,
                props -> new RunePlateBlock(number, true, props), dungeonStone()
                    .lightLevel(state -> 9)));
            RUNE_SIGNS.put(n, register("rune_sign_" + n, ModTab.WORLDS, 3, Block::new,
                dungeonStone().lightLevel(state -> 6)));
        }

        // The beam puzzle pieces all use dungeonMetal. Only the emitter and the lit receiver add
        // light.
        BEAM_EMITTER = register("beam_emitter", ModTab.WORLDS, 3, BeamEmitterBlock::new,
            dungeonMetal().lightLevel(state -> 8));
        MIRROR_A = register("mirror_a", ModTab.WORLDS, 3, props -> new MirrorBlock(false,
            props), dungeonMetal());
        MIRROR_B = register("mirror_b", ModTab.WORLDS, 3, props -> new MirrorBlock(true,
            props), dungeonMetal());
        BEAM_RECEIVER = register("beam_receiver", ModTab.WORLDS, 3,
            props -> new BeamReceiverBlock(false, props), dungeonMetal());
        BEAM_RECEIVER_LIT = register("beam_receiver_lit", ModTab.WORLDS, 3,
            props -> new BeamReceiverBlock(true, props), dungeonMetal()
                .lightLevel(state -> 12));

        BOSS_ALTAR = register("boss_altar", ModTab.WORLDS, 3, BossAltarBlock::new,
            dungeonStone().lightLevel(state -> 5));

        // Treasury and refill share the unbreakable strength used for sealed stone and drop
        // nothing when broken.
        DUNGEON_TREASURY = register("dungeon_treasury", ModTab.WORLDS, 3, TreasuryBlock::new,
            dungeonMetal().strength(-1.0F, 3_600_000.0F).noLootTable()
                .lightLevel(state -> 4));
        DUNGEON_REFILL = register("dungeon_refill", ModTab.WORLDS, 3, RefillBlock::new,
            dungeonMetal().strength(-1.0F, 3_600_000.0F).noLootTable()
                .lightLevel(state -> 9));
        // A replaceable marker with no collision that breaks instantly and drops nothing. No map
        // colour or sound is set.
        DUNGEON_AMBIENCE = register("dungeon_ambience", ModTab.WORLDS, 3,
            AmbienceBlock::new, BlockBehaviour.Properties.of().replaceable().noCollision()
                .noOcclusion().noLootTable().instabreak().pushReaction(PushReaction.POPPED));

        GAS_VENT = register("gas_vent", ModTab.WORLDS, 3, GasVentBlock::new,
            dungeonMetal().lightLevel(state -> 3));
        BEAM_TRAP = register("beam_trap", ModTab.WORLDS, 3, BeamTrapBlock::new,
            dungeonMetal().lightLevel(state -> 6));
        // Light follows PHASE: 4 while idle, 12 on alarm, 0 when done. The switch has no default,
        // so adding a phase requires a new case here.
        AMBUSH_CORE = register("ambush_core", ModTab.WORLDS, 3, AmbushCoreBlock::new,
            dungeonStone().strength(-1.0F, 3_600_000.0F).noLootTable().lightLevel(state ->
                switch (state.getValue(AmbushCoreBlock.PHASE)) {
                    case IDLE -> 4;
                    case ALARM -> 12;
                    case DONE -> 0;
                }));
        // Unbreakable, immovable and see-through bars that keep mobs from spawning on them and do
        // not conduct redstone.
        AMBUSH_BARS = register("ambush_bars", ModTab.WORLDS, 3, AmbushBarsBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED)
                .strength(-1.0F, 3_600_000.0F).sound(SoundType.COPPER).noOcclusion()
                .noLootTable().lightLevel(state -> 9).pushReaction(PushReaction.IMMOVEABLE)
                .isValidSpawn((s, g, p, e) -> false)
                .isRedstoneConductor((s, g, p) -> false)
                .isSuffocating((s, g, p) -> false)
                .isViewBlocking((s, g, p, v) -> false));

        // The gate blocks go to the FLIGHT tab at order 7. The frame gives light 10 while LIT and
        // none otherwise.
        GATE_FRAME = register("gate_frame", ModTab.FLIGHT, 7, GateFrameBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(-1.0F,
                3_600_000.0F).sound(SoundType.DEEPSLATE_TILES)
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(GateFrameBlock.LIT) ? 10 : 0));
        // The core gives 14 while LIT and 3 otherwise, so an unlit core still glows faintly.
        GATE_CORE = register("gate_core", ModTab.FLIGHT, 7, GateCoreBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(-1.0F,
                3_600_000.0F).sound(SoundType.DEEPSLATE_TILES)
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(GateCoreBlock.LIT) ? 14 : 3));
    }

    /**
     * Builds fresh Properties on each call, so the strength, light or loot changes chained by one
     * caller do not affect any other dungeon block.
     */
    private static BlockBehaviour.Properties dungeonStone() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.5F, 12.0F)
                .sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops().pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * Same as dungeonStone but with blue map colour and copper sound, also fresh on every call.
     */
    private static BlockBehaviour.Properties dungeonMetal() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(3.5F, 12.0F)
                .sound(SoundType.COPPER).requiresCorrectToolForDrops().pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * number must be 1 to 4. Outside that range the map lookup is null and the call throws
     * NullPointerException; lit picks between the two plate maps.
     */
    public static Block runePlate(int number, boolean lit) {
        return (lit ? RUNE_PLATES_LIT : RUNE_PLATES).get(number).get();
    }

    /**
     * Returns a new mutable list of 16 suppliers: 7 fixed blocks, the four plates, the four lit
     * plates and the seal. Rune signs and mirrors are not included.
     */
    public static List<Supplier<Block>> puzzleBlocks() {
        List<Supplier<Block>> blocks = new ArrayList<>(List.of(SEALED_STONE, KEYSTONE_SOCKET,
            KEYSTONE_SOCKET_FILLED, BEAM_EMITTER, BEAM_RECEIVER, BEAM_RECEIVER_LIT, BOSS_ALTAR));
        blocks.addAll(RUNE_PLATES.values());
        blocks.addAll(RUNE_PLATES_LIT.values());
        // Wrapped in a lambda so ModScript.SEAL is read when the supplier is called, not when the
        // list is built.
        blocks.add(() -> ModScript.SEAL.get());
        return blocks;
    }

    /**
     * Shorthand for the WORLDS tab at order 0, which the terrain blocks above use.
     */
    static Supplier<Block> register(String name, Function<BlockBehaviour.Properties, ? extends Block> factory,
                                    BlockBehaviour.Properties seed) {
        return register(name, ModTab.WORLDS, 0, factory, seed);
    }

    /**
     * Registers a block and an item under the same name. The tab and order value go only to the
     * item.
     */
    private static Supplier<Block> register(String name, ModTab tab, int order,
                                            Function<BlockBehaviour.Properties, ? extends Block> factory,
                                            BlockBehaviour.Properties seed) {
        // The caller builds seed before this call, and the key is applied to it only inside the
        // factory the registrar invokes.
        Supplier<Block> block = BLOCKS.register(name, key -> factory.apply(seed.setId(key)));
        // The item reuses the block's name and supplier, so the two share an identifier.
        ModItems.registerBlockItem(name, block, tab, order);
        return block;
    }

    /**
     * Registers a MachineBlock built around the given block-entity constructor, with fixed machine
     * properties and only the map colour varying.
     */
    private static Supplier<MachineBlock> machineBlock(
            String name, BiFunction<BlockPos, BlockState, ? extends MachineBlockEntity> entity,
            MapColor color, List<String> working) {
        // Hardness 3.0, resistance 6.0, a tool requirement, noOcclusion and IMMOVEABLE are shared
        // by every machine made here.
        Supplier<MachineBlock> block = BLOCKS.register(name, key -> new MachineBlock(entity,
                BlockBehaviour.Properties.of().mapColor(color).strength(3.0F, 6.0F)
                        .sound(SoundType.COPPER).requiresCorrectToolForDrops().noOcclusion()
                        .pushReaction(PushReaction.IMMOVEABLE).setId(key)));
        // Machine items go to the FLIGHT tab at order 5, with the working list passed through
        // unchanged.
        ModItems.registerMachine(name, block, working, ModTab.FLIGHT, 5);
        return block;
    }
}
