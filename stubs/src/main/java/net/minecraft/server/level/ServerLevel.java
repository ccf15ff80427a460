// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level that belongs to a server.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    public static final IntProvider RAIN_DELAY = UniformInt.of(12000, 180000);
    public static final IntProvider RAIN_DURATION = UniformInt.of(12000, 24000);
    public static final IntProvider THUNDER_DURATION = UniformInt.of(3600, 15600);
    public static final IntProvider THUNDER_DELAY = UniformInt.of(12000, 180000);

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private final GameRules gameRules = new GameRules();
    private LevelData.RespawnData respawnData;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final ServerChunkCache chunkCache;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this(server, dimension, seed, new ChunkGenerator(new BiomeSource(List.of(PLAIN_BIOME))), List.of());
    }

    /** A level whose generator lays these flat layers from the floor up. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, List<BlockState> layers) {
        this(server, dimension, 0L, new ChunkGenerator(new BiomeSource(List.of(PLAIN_BIOME)), layers), List.of());
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator,
                       List<Holder<StructureSet>> structureSets) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        // A level without noise generation: its random state has an empty router.
        this.chunkCache = new ServerChunkCache(this, generator,
                new ChunkGeneratorStructureState(new RandomState(seed, new NoiseRouter(null)), seed, structureSets));
        this.layers = generator.layers().toArray(BlockState[]::new);
        this.respawnData = LevelData.RespawnData.of(dimension, BlockPos.ZERO, 0.0F, 0.0F);
        server.addLevel(this);
    }

    /** The level of a dimension the data packs give: its dimension type, and its generator's one biome everywhere. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, List<Holder<StructureSet>> structureSets) {
        this(server, dimension, 0L, stem.generator(), structureSets);
        this.dimensionType = stem.type().value();
        this.biome = stem.generator().getBiomeSource().possibleBiomes().iterator().next();
    }

    /**
     * One level tick: the weather and the clocks move on, the due scheduled block ticks run, the players in range start or
     * stop seeing each entity, natural spawning runs near the players, block entities tick, then each entity riding
     * nothing, its riders (rideTick) after it.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        advanceWeatherCycle();
        tickTime();
        for (ScheduledTick due : takeDueTicks()) {
            BlockState state = getBlockState(due.pos());
            if (state.getBlock() == due.type()) state.tick(this, due.pos(), getRandom());
        }
        chunkCache.tick(hasTimeLeft, true);
        // Block entities tick before the entities here, where Minecraft ticks them after the
        // entities.
        tickBlockEntities();
        tickEntities();
    }

    /**
     * The server's weather is the overworld's, moved there while the game rule lets it: a clear spell counts down with
     * rain and thunder held off; else each counts down to its toggle and, at none, draws a new span. The overworld's
     * rain and thunder follow it.
     */
    private void advanceWeatherCycle() {
        if (dimension() != OVERWORLD || !dimensionType().hasSkyLight()) return;
        WeatherData data = server.getWeatherData();
        if (gameRules.get(GameRules.ADVANCE_WEATHER)) {
            int clear = data.getClearWeatherTime();
            int rain = data.getRainTime();
            int thunder = data.getThunderTime();
            boolean raining = data.isRaining();
            boolean thundering = data.isThundering();
            if (clear > 0) {
                clear--;
                rain = raining ? 0 : 1;
                thunder = thundering ? 0 : 1;
                raining = false;
                thundering = false;
            } else {
                if (thunder > 0) {
                    if (--thunder == 0) thundering = !thundering;
                } else {
                    thunder = (thundering ? THUNDER_DURATION : THUNDER_DELAY).sample(random);
                }
                if (rain > 0) {
                    if (--rain == 0) raining = !raining;
                } else {
                    rain = (raining ? RAIN_DURATION : RAIN_DELAY).sample(random);
                }
            }
            data.setClearWeatherTime(clear);
            data.setRainTime(rain);
            data.setThunderTime(thunder);
            data.setRaining(raining);
            data.setThundering(thundering);
        }
        this.raining = data.isRaining();
        this.thundering = data.isThundering();
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkCache;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureTemplateManager();
    }

    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    /**
     * Always NORMAL here, as nothing sets it; Minecraft reads the world's difficulty setting.
     */
    public Difficulty getDifficulty() {
        return difficulty;
    }

    /**
     * The position is ignored; Minecraft works out local difficulty from the world difficulty, the
     * day time, the chunk's inhabited time and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    /**
     * Empty here; Minecraft sends the block-breaking progress to nearby players.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /**
     * No check that the world generates structures; Minecraft returns null at once when it does
     * not.
     */
    public @Nullable BlockPos findNearestMapStructure(TagKey<Structure> structure, BlockPos from, int searchRadius, boolean skipKnown) {
        HolderSet<Structure> structures = registryAccess().lookupOrThrow(Registries.STRUCTURE).get(structure).orElse(null);
        if (structures == null) return null;
        Pair<BlockPos, Holder<Structure>> found = chunkCache.getGenerator().findNearestMapStructure(this, structures, from, searchRadius, skipKnown);
        return found == null ? null : found.getFirst();
    }

    public boolean canSpreadFireAround(BlockPos pos) {
        return false;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> here = new ArrayList<>();
        for (Player player : super.players()) {
            if (player instanceof ServerPlayer serverPlayer) here.add(serverPlayer);
        }
        return here;
    }

    /**
     * Sends nothing and returns 0; Minecraft sends the particles to each player in range and
     * returns how many it sent to.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    /**
     * As above, nothing is sent and 0 is returned.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                                                         double z, int count, double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    /**
     * Always false here; Minecraft returns whether the player was close enough to be sent the
     * particles.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count, double xDist, double yDist,
                                                             double zDist, double speed) {
        return false;
    }

    /** Closes the level as the server stops or unloads it; the stand-in holds nothing to release. */
    public void close() {
    }
}
