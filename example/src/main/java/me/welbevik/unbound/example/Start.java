package me.welbevik.unbound.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.fabricmc.fabric.api.recipe.v1.sync.SynchronizedRecipes;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/// The host's part, no more: loads the mod as Fabric or NeoForge would, then plays a dedicated server's console
/// (one level, one operator) that reads commands from standard input. Run with `fabric` or `neoforge`.
public final class Start {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        String side = args.length == 1 ? args[0] : "";
        if (!side.equals("fabric") && !side.equals("neoforge")) {
            System.err.println("usage: Start fabric|neoforge");
            System.exit(2);
        }
        // The mod's classes go in a loader of their own beside this loader's resources, so that
        // platform.Services (which looks through its own class's loader) sees only this loader's backends.
        ClassLoader host = Start.class.getClassLoader();
        Path mod = modPath(host);
        Path resources = resources(side);
        // Under MixinStart the start's own loader already holds the mod and this loader's resources.
        ClassLoader loader = "mixin".equals(host.getName()) ? host : new URLClassLoader(new URL[] {mod.toUri().toURL(), resources.toUri().toURL()}, host) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> own = findLoadedClass(name);
                    if (own != null) return own;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notOurs) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Thread.currentThread().setContextClassLoader(loader);

        MinecraftServer server = new MinecraftServer();
        // The overworld as a dedicated server makes it with the host's flat world preset: bedrock, two dirt, grass.
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD,
                Stream.of(Blocks.BEDROCK, Blocks.DIRT, Blocks.DIRT, Blocks.GRASS_BLOCK).map(Block::defaultBlockState).toList());
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        if (side.equals("fabric")) {
            fabric(loader);
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
        } else {
            neoforge(loader, mod, resources);
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        }

        // With the mods in, the server loads its data packs: the host's own, the mod's and each other mod jar's.
        List<Path> packs = new ArrayList<>(List.of(hostPath(), mod));
        for (URL file : mods(loader, side.equals("fabric") ? "fabric.mod.json" : "META-INF/neoforge.mods.toml")) {
            if (file.getProtocol().equals("jar")) packs.add(jar(file));
        }
        server.setResourceManager(new ModData(packs));
        ServerPlayer player = new ServerPlayer(server, level, "Operator");
        player.setPermissionLevel(4);
        player.setPos(0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        execute(server, dispatcher);
        place(dispatcher);
        recipes(side, server);
        console(server, player);
    }

    /// Where the mod's classes and resources are: its jar, or its classes folder.
    public static Path modPath(ClassLoader loader) throws Exception {
        return Path.of(Class.forName("me.welbevik.unbound.ModCommon", false, loader).getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /// Where the host's classes and its own data pack are: the stand-ins' jar, or their classes folder.
    static Path hostPath() throws Exception {
        return Path.of(MinecraftServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /// The host's `execute in <dimension> run <command>`: the command runs for the same source in that dimension's level.
    static void execute(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        DynamicCommandExceptionType unknown = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown dimension " + id));
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("in").then(Commands.argument("dimension", ResourceLocationArgument.id())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString()).executes(c -> {
                            Identifier id = ResourceLocationArgument.getId(c, "dimension");
                            ServerLevel in = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                            if (in == null) throw unknown.create(id);
                            return dispatcher.execute(StringArgumentType.getString(c, "command"), c.getSource().withLevel(in));
                        }))))));
    }

    /// The host's `place structure <id> [<x> <y> <z>]` (by default where the source stands): the structure generates
    /// in that chunk through its own generator, and its start is placed chunk by chunk over its box, as chunk generation does.
    static void place(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("place").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("structure").then(Commands.argument("structure", ResourceLocationArgument.id())
                        .executes(c -> place(c, BlockPos.containing(c.getSource().getPosition())))
                        .then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer()).executes(c -> place(c, new BlockPos(IntegerArgumentType.getInteger(c, "x"),
                                        IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"))))))))));
    }

    private static int place(CommandContext<CommandSourceStack> c, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        Identifier id = ResourceLocationArgument.getId(c, "structure");
        Optional<Structure> structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOptional(id);
        if (structure.isEmpty()) throw new DynamicCommandExceptionType(it -> new LiteralMessage("Unknown structure " + it)).create(id);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start = structure.get().generate(level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().getGeneratorState().randomState(), level.getStructureManager(), level.getSeed(),
                ChunkPos.containing(pos), 0, level, biome -> true);
        if (!start.isValid()) throw new DynamicCommandExceptionType(it -> new LiteralMessage("Failed to place structure " + it)).create(id);
        BoundingBox box = start.getBoundingBox();
        ChunkPos.rangeClosed(new ChunkPos(box.minX() >> 4, box.minZ() >> 4), new ChunkPos(box.maxX() >> 4, box.maxZ() >> 4)).forEach(chunk ->
                start.placeInChunk(level, level.structureManager(), generator, level.getRandom(), new BoundingBox(chunk.getMinBlockX(),
                        level.getMinY(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxY(), chunk.getMaxBlockZ()), chunk));
        c.getSource().sendSuccess(() -> Component.translatable("commands.place.structure.success", id.toString(), pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    /// The player's client joins and receives the recipes its loader synchronizes: on NeoForge those of the types the
    /// datapack sync event asks for, on Fabric those of the serializers Fabric synchronizes.
    private static void recipes(String side, MinecraftServer server) {
        Collection<RecipeHolder<?>> all = server.getRecipeManager().getRecipes();
        if (side.equals("neoforge")) {
            OnDatapackSyncEvent sync = NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent());
            Map<Identifier, RecipeHolder<?>> sent = new LinkedHashMap<>();
            for (RecipeHolder<?> recipe : all) {
                if (sync.getRecipeTypes().contains(recipe.value().getType())) sent.put(recipe.id().identifier(), recipe);
            }
            NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(sent));
        } else {
            List<RecipeHolder<?>> sent = all.stream()
                    .filter(recipe -> RecipeSynchronization.synchronizedSerializers().contains(recipe.value().getSerializer())).toList();
            ClientRecipeSynchronizedEvent.EVENT.invoker().onRecipesSynchronized(Minecraft.getInstance(), new SynchronizedRecipes(sent));
        }
    }

    public static Path resources(String side) throws Exception {
        Path dir = Path.of(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (; dir != null; dir = dir.getParent()) {
            Path resources = dir.resolve("src").resolve(side).resolve("resources");
            if (Files.isDirectory(resources)) return resources;
        }
        throw new IllegalStateException("no src/" + side + "/resources above the start");
    }

    /// As Fabric Loader: every mod's fabric.mod.json on the class path is read, each entry point is created and kept
    /// under its key and its own mod's id, then the "main" ones are initialised, then the "client" ones.
    public static void fabric(ClassLoader loader) throws Exception {
        FabricLoader fabric = FabricLoader.getInstance();
        for (URL file : mods(loader, "fabric.mod.json")) {
            JsonObject json;
            try (var in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            }
            String modId = json.get("id").getAsString();
            fabric.addMod(modId);
            if (json.has("depends")) json.getAsJsonObject("depends").keySet().forEach(fabric::addMod);
            if (!json.has("entrypoints")) continue;
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                for (JsonElement name : key.getValue().getAsJsonArray()) {
                    fabric.addEntrypoint(modId, key.getKey(), loader.loadClass(name.getAsString()).getConstructor().newInstance());
                }
            }
        }
        fabric.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        fabric.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /// The jar a mod's file is in.
    private static Path jar(URL file) throws Exception {
        return Path.of(((JarURLConnection) file.openConnection()).getJarFileURL().toURI());
    }

    /// Each mod's file of this name once, though a loader may see a mod through its parent too.
    private static Collection<URL> mods(ClassLoader loader, String file) throws IOException {
        Map<String, URL> found = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources(file))) found.putIfAbsent(url.toString(), url);
        return found.values();
    }

    /// As FML: the mod's @Mod classes are constructed with its bus and container, common ones first, and the
    /// loader's events are posted in its order; then the client side the same way.
    public static void neoforge(ClassLoader loader, Path mod, Path resources) throws Exception {
        Matcher id = MOD_ID.matcher(Files.readString(resources.resolve("META-INF/neoforge.mods.toml")));
        if (!id.find()) throw new IllegalStateException("no modId in neoforge.mods.toml");
        String modId = id.group(1);
        Stream.of("minecraft", "neoforge").forEach(ModList.get()::add);
        // The other mods on the class path: FML loads each mod jar as a module named after its first mod id.
        for (URL toml : mods(loader, "META-INF/neoforge.mods.toml")) {
            Matcher other;
            try (var in = toml.openStream()) {
                other = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!other.find() || other.group(1).equals(modId) || !toml.getProtocol().equals("jar")) continue;
            module(loader, jar(toml), other.group(1));
            ModList.get().add(other.group(1));
        }
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, bus);
        ModList.get().add(container);
        List<Class<?>> common = new ArrayList<>();
        List<Class<?>> client = new ArrayList<>();
        for (Class<?> type : modClasses(loader, mod, modId)) {
            boolean server = Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER);
            (server ? common : client).add(type);
        }

        for (Class<?> type : common) construct(type, bus, container);
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) bus.post(new RegisterEvent(registry.key(), registry));
        post(bus, new FMLCommonSetupEvent());
        bus.post(new RegisterCapabilitiesEvent());
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new RegisterPayloadHandlersEvent());

        for (Class<?> type : client) construct(type, bus, container);
        bus.post(new RegisterKeyMappingsEvent());
        bus.post(new RegisterMenuScreensEvent());
        GuiLayerManager.add(bus.post(new RegisterGuiLayersEvent()).getLayers());
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        bus.post(new RegisterFluidModelsEvent());
        NetworkRegistry.registerClientHandlers(bus.post(new RegisterClientPayloadHandlersEvent()).getHandlers());
        post(bus, new FMLLoadCompleteEvent());
    }

    /// The jar as a module of that name, defined to the start's loader, with the services its META-INF/services names.
    private static void module(ClassLoader loader, Path jar, String name) {
        ModuleReference found = ModuleFinder.of(jar).findAll().iterator().next();
        ModuleDescriptor.Builder named = ModuleDescriptor.newAutomaticModule(name).packages(found.descriptor().packages());
        found.descriptor().provides().forEach(named::provides);
        ModuleReference module = new ModuleReference(named.build(), jar.toUri()) {
            @Override
            public ModuleReader open() throws IOException {
                return found.open();
            }
        };
        ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String wanted) {
                return wanted.equals(name) ? Optional.of(module) : Optional.empty();
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.of(module);
            }
        };
        Configuration configuration = ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), Set.of(name));
        ModuleLayer.defineModules(configuration, List.of(ModuleLayer.boot()), any -> loader);
    }

    /// The mod's classes annotated @Mod(modId), found by their class files naming the annotation.
    private static List<Class<?>> modClasses(ClassLoader loader, Path mod, String modId) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod);
             Stream<Path> files = Files.walk(jar == null ? mod : jar.getPath("/"))) {
            Path root = jar == null ? mod : jar.getPath("/");
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = loader.loadClass(name);
                Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(modId)) found.add(type);
            }
        }
        return found;
    }

    /// FML hands a mod's constructor what it asks for: its bus, its container, the side.
    private static void construct(Class<?> type, IEventBus bus, ModContainer container) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> param = constructor.getParameterTypes()[i];
            args[i] = param == IEventBus.class ? bus : param == ModContainer.class ? container : param == Dist.class ? Dist.CLIENT : null;
            if (args[i] == null) throw new IllegalStateException(type.getName() + ": FML cannot supply a " + param.getName());
        }
        constructor.newInstance(args);
    }

    /// Lifecycle events keep work for the main thread, which the loader runs once every listener has seen them.
    private static void post(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.getEnqueuedWork().forEach(Runnable::run);
    }

    /// The dedicated server's console: each line runs as the operator's command; what the mod says to the
    /// operator is printed, and the server ticks so that work a command scheduled is done.
    private static void console(MinecraftServer server, ServerPlayer player) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int shown = player.getSystemMessages().size();
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null) break;
            if (line.isBlank()) continue;
            try {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.startsWith("/") ? line : "/" + line);
                server.tickServer();
                for (ServerLevel level : server.getAllLevels()) level.tick(() -> true);
            } catch (RuntimeException e) {
                // The server reports a command that failed unexpectedly and goes on.
                System.out.println("An unexpected error occurred trying to execute that command: " + e);
                e.printStackTrace();
            }
            List<Component> messages = player.getSystemMessages();
            for (; shown < messages.size(); shown++) System.out.println(text(messages.get(shown)));
        }
        System.out.println();
    }

    /// A line as the console shows it with no language file: each translation key with its arguments in brackets,
    /// e.g. `commands.unbound.raid.launched[2]`, text as it is.
    static String text(Component line) {
        String own = line.getContents() instanceof TranslatableContents key
                ? key.getKey() + (key.getArgs().length == 0 ? "" : Arrays.stream(key.getArgs())
                        .map(arg -> arg instanceof Component part ? text(part) : String.valueOf(arg)).collect(Collectors.joining(", ", "[", "]")))
                : MutableComponent.create(line.getContents()).getString();
        return own + line.getSiblings().stream().map(Start::text).collect(Collectors.joining());
    }
}
