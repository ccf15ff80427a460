// Stand-in for Minecraft's net.minecraft.world.level.Level: a level that keeps its block states, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Keeps in memory only the blocks that differ from its generator layers, plus block entities,
 * entities and a plain list of scheduled ticks, with every chunk reported as present. setBlock
 * updates the stored state and a per-section index that statesInSection reads, then replaces or
 * creates the block entity before the placement and neighbour callbacks run.
 */
public abstract class Level implements LevelAccessor {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final Long2ObjectOpenHashMap<BlockState> blockStates = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<it.unimi.dsi.fastutil.longs.LongOpenHashSet> sectionMembers = new Long2ObjectOpenHashMap<>();
    public final RandomSource random = RandomSource.create();
    private @Nullable DamageSources damageSources;
    private @Nullable EnvironmentAttributeSystem environmentAttributes;
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    /** The one biome the stand-in level has everywhere: a temperate one. */
    protected static final Holder<Biome> PLAIN_BIOME = Holder.direct(new Biome(0.8F));
    protected Holder<Biome> biome = PLAIN_BIOME;
    protected DimensionType dimensionType = DimensionType.DEFAULT;
    /** What the level's generator lays from the floor up, one block state a height (a flat world's layers). */
    protected BlockState[] layers = new BlockState[0];
    private long gameTime;
    private long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private int skyDarken;

    /** A block or fluid asked to tick at a game time. */
    public record ScheduledTick(BlockPos pos, Object type, long dueTime) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        // Always empty here, unlike Minecraft's level, which returns the registries it was made
        // with.
        return RegistryAccess.EMPTY;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** Inside the build height and the 30,000,000-block horizontal limit. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getX() < 30000000
                && pos.getZ() >= -30000000 && pos.getZ() < 30000000;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biome;
    }

    /// The level's environment values, built through their builder with the level's own layers when first asked for
    /// (in the stand-in a level can be made before the mods are in, and a data-pack level gets its dimension type after).
    public EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null) {
            // The stars come out as the sun goes down: full at midnight, none while it is above the horizon.
            environmentAttributes = EnvironmentAttributeSystem.builder().addDefaultLayers(this)
                    .addTimeBasedLayer(EnvironmentAttributes.STAR_BRIGHTNESS, (value, time) -> (float) Math.clamp(-Math.sin(time * Math.PI / 12000.0), 0.0, 1.0))
                    .addDynamicLayers(this)
                    .build();
            environmentAttributes.setTime(dayTime);
        }
        return environmentAttributes;
    }

    /// Made when first asked for: a server level sees its server's registries only once it is made.
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    // Time and weather

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
        if (environmentAttributes != null) {
            environmentAttributes.setTime(dayTime);
        }
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    /** Moves the level's clocks one tick on. */
    public void tickTime() {
        gameTime++;
        setDayTime(dayTime + 1);
    }

    public boolean isDay() {
        return dimensionType.timeOfDay(dayTime) < 0.5F;
    }

    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && isDay();
    }

    @Override
    public int getSkyDarken() {
        // Stays 0 here because nothing sets it, whereas Minecraft recomputes it each tick from the
        // time of day and the weather.
        return skyDarken;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored here; Minecraft blends the previous and current rain levels
        // by it, so rain fades in and out.
        return raining ? 1.0F : 0.0F;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Ignores the biome and the rain heightmap, unlike Minecraft, which also needs the biome
        // there to rain rather than snow and the position to be at or above that heightmap.
        return raining && canSeeSky(pos);
    }

    // Blocks

    /// A block no one has set since the level was made is the one its generator lays there: the generator's layers hold
    /// every chunk alike, so each chunk has them as soon as anything reads it, and only what is set is kept.
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos.asLong());
        return state == null ? laid(pos.getY()) : state;
    }

    private BlockState laid(int y) {
        int layer = y - getMinY();
        return layer >= 0 && layer < layers.length ? layers[layer] : Blocks.AIR.defaultBlockState();
    }

    /**
     * recursionLeft is ignored and no neighbour shapes are updated here, unlike Minecraft, which
     * updates neighbour shapes unless flag 16 is set and recursion is left.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        long section = sectionKey(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        // What the generator lays there is not kept; anything else is (air too, where the layers had a block).
        if (state == laid(pos.getY())) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        if (state.isAir()) {
            it.unimi.dsi.fastutil.longs.LongOpenHashSet members = sectionMembers.get(section);
            if (members != null) {
                members.remove(key);
            }
        } else {
            sectionMembers.computeIfAbsent(section, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(key);
        }
        BlockEntity present = blockEntities.get(key);
        if (present != null && !state.is(old.getBlock())) {
            // The block goes: its block entity has its say first (a container drops what it holds).
            if (!isClientSide) {
                present.preRemoveSideEffects(pos.immutable(), old);
            }
            present.setRemoved();
            blockEntities.remove(key);
            present = null;
        }
        if (present != null) {
            present.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity made = entityBlock.newBlockEntity(pos.immutable(), state);
            if (made != null) {
                setBlockEntity(made);
            }
        }
        if ((flags & 2) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if (!isClientSide && !state.is(old.getBlock())) {
            if (this instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                old.affectNeighborsAfterRemoval(serverLevel, pos.immutable(), (flags & 64) != 0);
            }
            state.onPlace(this, pos.immutable(), old, (flags & 64) != 0);
        }
        if (!isClientSide && (flags & 1) != 0) {
            updateNeighborsAt(pos.immutable(), old.getBlock());
        }
        return true;
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, net.minecraft.world.level.block.Block block) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            getBlockState(pos.relative(direction)).handleNeighborChanged(this, pos.relative(direction), block, null, false);
        }
    }

    /** The signal the block at pos sends towards direction (the stand-in passes no power through solid blocks). */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (movedByPiston ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // The breaker is not passed on, so drops come as from no entity and no tool; Minecraft's
        // destroyBlock hands the breaker to the drops.
        if (dropBlock) {
            net.minecraft.world.level.block.Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /**
     * No check here that the block at its position holds a block entity, unlike Minecraft's chunk,
     * which refuses one whose block has none.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    private static long sectionKey(int sectionX, int sectionY, int sectionZ) {
        return BlockPos.asLong(sectionX, sectionY, sectionZ);
    }

    /** The non-air states this level holds inside one 16x16x16 section; null where the generator's layers reach into it. */
    public @Nullable List<BlockState> statesInSection(int sectionX, int sectionY, int sectionZ) {
        if (sectionY << 4 < getMinY() + layers.length) {
            return null;
        }
        it.unimi.dsi.fastutil.longs.LongOpenHashSet members = sectionMembers.get(sectionKey(sectionX, sectionY, sectionZ));
        if (members == null || members.isEmpty()) {
            return List.of();
        }
        List<BlockState> states = new ArrayList<>(members.size());
        members.forEach((long key) -> states.add(blockStates.get(key)));
        return states;
    }

    /** Each entity riding nothing ticks, its riders (rideTick) after it. */
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.tick();
                tickRiders(entity);
            }
        }
    }

    private static void tickRiders(Entity vehicle) {
        for (Entity rider : List.copyOf(vehicle.getPassengers())) {
            rider.rideTick();
            tickRiders(rider);
        }
    }

    /** Runs the ticker each block entity's block hands out for it, as a level tick does. */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (blockEntity.isRemoved()) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity> ticker =
                        entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
                }
            }
        }
    }

    /** The block entities this level holds inside one chunk column. */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> inside = new ArrayList<>();
        for (BlockEntity blockEntity : blockEntities.values()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (pos.getX() >> 4 == chunk.x() && pos.getZ() >> 4 == chunk.z()) {
                inside.add(blockEntity);
            }
        }
        return inside;
    }

    // Chunks

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Always true here; Minecraft answers whether that chunk is loaded.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    /** NeoForge's capability lookup at a block, answered by the capability's registered providers. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    // Ticks

    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        // A second tick for the same position and block is kept here, whereas Minecraft's
        // scheduler drops one already pending for that position and type.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** The scheduled ticks that are due, taken off the schedule. */
    protected List<ScheduledTick> takeDueTicks() {
        // Due ticks come out in the order they were scheduled, whatever their due times; Minecraft
        // orders them by due time, then priority, then scheduling order.
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.dueTime() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        return due;
    }

    // Entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        // No duplicate check on UUID: an entity whose id is already held replaces that one, unlike
        // Minecraft, which refuses an entity whose UUID is already in the level.
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    /** Every entity the level was given and that is not removed. */
    public Iterable<Entity> getAllEntities() {
        entities.values().removeIf(Entity::isRemoved);
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T typed = test.tryCast(entity);
            if (typed != null && entity.getBoundingBox().intersects(box) && filter.test(typed)) {
                found.add(typed);
            }
        }
        return found;
    }

    /** Adds the matching entities to output, stopping once it holds limit of them. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
                                               List<? super T> output, int limit) {
        for (Entity entity : getAllEntities()) {
            if (output.size() >= limit) {
                return;
            }
            T typed = test.tryCast(entity);
            if (typed != null && entity.getBoundingBox().intersects(box) && filter.test(typed)) {
                output.add(typed);
            }
        }
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        return getEntities(test, AABB.INFINITE, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (Player.class.isInstance(entity)) {
                players.add(Player.class.cast(entity));
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (((Entity) (Object) player).getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            Entity entity = (Entity) (Object) player;
            if (filter != null && !filter.test(entity)) {
                continue;
            }
            double distance = entity.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * creativeOnlyExcluded is ignored and only spectators are left out; Minecraft also leaves out
     * creative players when it is true.
     */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnlyExcluded) {
        return getNearestPlayer(x, y, z, maxDistance, entity -> !entity.isSpectator());
    }

    public Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance, false);
    }

    /** The boxes of the other entities in the box that the moving entity collides with: those solid to it (canBeCollidedWith). */
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), near -> near.canBeCollidedWith(entity))) {
            AABB solid = other.getBoundingBox();
            shapes.add(Shapes.create(solid.minX, solid.minY, solid.minZ, solid.maxX, solid.maxY, solid.maxZ));
        }
        return shapes;
    }

    /** No block that blocks motion inside the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Tests whole cells by blocksMotion rather than collision shapes, and leaves out entities
        // and the world border, which Minecraft's noCollision also checks; a box from x 0.2 to 1.5
        // covers cells 0 and 1.
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.ceil(box.maxX);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.ceil(box.maxY);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    if (getBlockState(cursor.set(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** No block that blocks motion inside the box. */
    public boolean noBlockCollision(Entity entity, AABB box) {
        return noCollision(entity, box);
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // Effects: sound, particles and events are not played in the stand-in.

    @Override
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Explosions do not break anything in the stand-in. */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    @Override
    public String toString() {
        return "Level[" + dimension.identifier() + "]";
    }
}
