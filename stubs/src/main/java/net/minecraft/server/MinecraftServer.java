// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: holds the levels, players, commands and scheduled work.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelResource;
import org.jspecify.annotations.Nullable;

public class MinecraftServer implements CommandSource {
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final WeatherData weatherData = new WeatherData();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipes = new RecipeManager();
    private final List<TickTask> pending = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private final RegistryAccess registryAccess;
    private final Thread serverThread = Thread.currentThread();
    private Path serverDirectory = Path.of(".");
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private boolean started;
    private int tickCount;

    public MinecraftServer() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BIOME, Registries.DAMAGE_TYPE, Registries.DIMENSION,
                Registries.DIMENSION_TYPE, Registries.LOOT_TABLE, Registries.RECIPE, Registries.STRUCTURE, Registries.STRUCTURE_SET,
                Registries.TEMPLATE_POOL, Registries.TRADE_SET)) {
            registries.add(emptyRegistry(key));
        }
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> emptyRegistry(ResourceKey<? extends Registry<?>> key) {
        return new Registry((ResourceKey) key);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /**
     * Unlike Minecraft, which returns just the overworld entry, this stub falls back to the first
     * level added when no overworld exists, and throws NoSuchElementException when there are no
     * levels at all.
     */
    public ServerLevel overworld() {
        ServerLevel level = levels.get(OVERWORLD);
        return level != null ? level : levels.values().iterator().next();
    }

    public ServerLevel findRespawnDimension() {
        return overworld();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    public int getScaledTrackingDistance(int distance) {
        return distance;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), 4, "Server", null);
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * Unlike Minecraft's tick, this stub only advances the count and runs the queued tasks now
     * due; no level, player or other state is ticked.
     */
    public void tickServer() {
        tickCount++;
        runDueTasks();
    }

    public void schedule(TickTask task) {
        pending.add(task);
    }

    /**
     * Unlike Minecraft, which runs the task at once when called on the server thread, this stub
     * always queues it at the current tick: with tickCount 5 it waits until tickServer raises the
     * count to 6.
     */
    public void execute(Runnable task) {
        schedule(new TickTask(tickCount, task));
    }

    private void runDueTasks() {
        List<TickTask> due = new ArrayList<>();
        for (Iterator<TickTask> it = pending.iterator(); it.hasNext(); ) {
            TickTask task = it.next();
            if (task.getTick() <= tickCount) {
                due.add(task);
                it.remove();
            }
        }
        due.forEach(TickTask::run);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /**
     * Unlike Minecraft, which resolves against the level storage's own folder, this stub always
     * resolves under a folder named world in the server directory.
     */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id()).normalize();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Loads the server's data from these resources, as a (re)load does: the tags are bound, the loot tables read and every reload
     * listener reads them. The first load is the server's start: the data-driven registries are filled before the tags, and
     * a level is made for each dimension the data gives.
     */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        boolean starting = !started;
        started = true;
        if (starting) RegistryDataLoader.load(resourceManager, registryAccess);
        TagLoader.loadTags(resourceManager, registryAccess);
        // With the tags bound, each block state's cache is rebuilt, as the host does after a tag load.
        BuiltInRegistries.BLOCK.forEach(block -> block.getStateDefinition().getPossibleStates().forEach(BlockState::initCache));
        if (starting) createLevels(resourceManager);
        structureTemplateManager.onResourceManagerReload(resourceManager);
        reloadableRegistries.reload(resourceManager, registryAccess);
        for (PreparableReloadListener listener : new ReloadableServerResources(recipes).listeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(resourceManager);
        }
    }

    /** A level for each data/<namespace>/dimension/<id>.json, offered the structure sets that may stand in its biomes. */
    private void createLevels(ResourceManager resources) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        Registry<StructureSet> sets = registryAccess.lookupOrThrow(Registries.STRUCTURE_SET);
        RegistryDataLoader.read(resources, "dimension", ops, LevelStem.CODEC).forEach((id, stem) -> {
            Set<Holder<Biome>> biomes = stem.generator().getBiomeSource().possibleBiomes();
            List<Holder<StructureSet>> possible = sets.listElements()
                    .filter(set -> set.value().structures().stream()
                            .anyMatch(entry -> entry.structure().value().biomes().stream().anyMatch(biomes::contains)))
                    .<Holder<StructureSet>>map(set -> set).toList();
            new ServerLevel(this, ResourceKey.create(Registries.DIMENSION, id), stem, possible);
        });
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        weatherData.setClearWeatherTime(clearTime);
        weatherData.setRainTime(weatherTime);
        weatherData.setThunderTime(weatherTime);
        weatherData.setRaining(raining);
        weatherData.setThundering(thundering);
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getSystemMessages() {
        return Collections.unmodifiableList(messages);
    }
}
