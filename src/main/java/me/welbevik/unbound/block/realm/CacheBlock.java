/*
 * Pays out one loot roll per cache, kept only in the OPEN state property. useWithoutItem checks
 * OPEN, and on the server open sets it before rolling the table named by the constructor's kind
 * and popping the drops from the top face, then plays particles and sounds. The block stores no
 * items, so nothing is rolled until the moment of opening. light reads the same property: 11 while
 * closed, 3 once open.
 */
package me.welbevik.unbound.block.realm;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/// A closed cache, opened once.
///
/// There is no inventory and no `BaseEntityBlock`. The contents are a
/// loot-table roll, resolved the moment the player opens it.
public class CacheBlock extends Block {

    /**
     * Nothing shown here sets OPEN back to false, so a cache pays out at most once while its state
     * is kept.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    /// Which table this one pays out, under `caches/<kind>`.
    private final ResourceKey<LootTable> loot;

    /// The colour of the particles shown when it opens.
    private final int tint;

    public CacheBlock(String kind, int tint, BlockBehaviour.Properties props) {
        super(props);
        // For example, kind "ember" names the table caches/ember in the mod's namespace, built
        // through ModCommon.id.
        this.loot = ResourceKey.create(Registries.LOOT_TABLE, ModCommon.id("caches/" + kind));
        this.tint = tint;

        // Caches start closed when placed or generated.
        registerDefaultState(stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN);
    }

    /// Closed caches glow brighter than opened ones.
    public static int light(BlockState state) {
        return state.getValue(OPEN) ? 3 : 11;
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit
    ) {
        // An already opened cache returns PASS, so the use is not consumed and the player gets
        // nothing more.
        if (state.getValue(OPEN)) return InteractionResult.PASS;

        // Only the server changes state and rolls loot. The client still returns SUCCESS, so both
        // sides agree the use was handled.
        if (level instanceof ServerLevel sv) open(sv, pos, state, player);
        return InteractionResult.SUCCESS;
    }

    /// Mark it open, roll the loot table with the player's luck and pop the
    /// drops out of the top, then play the effects.
    private void open(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        // OPEN is set before the roll, so any later use sees the cache as open and returns PASS.
        // UPDATE_ALL sends the change to clients and neighbours.
        level.setBlock(pos, state.setValue(OPEN, true), Block.UPDATE_ALL);

        // The CHEST context is built with the block centre as origin and the player as
        // THIS_ENTITY. The player's luck can then weight luck-sensitive entries.
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
            .withParameter(LootContextParams.THIS_ENTITY, player)
            .withLuck(player.getLuck())
            .create(LootContextParamSets.CHEST);

        LootTable table = level.getServer().reloadableRegistries().getLootTable(loot);
        for (ItemStack drop : table.getRandomItems(params)) {
            Block.popResourceFromFace(level, pos, Direction.UP, drop);
        }

        // Effects come from the centre of the top face, just above it at y+1.05.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.05;
        double z = pos.getZ() + 0.5;
        RandomSource rand = level.getRandom();

        BossParticle spark = new BossParticle(BossParticle.Kind.SPARK, tint, 1.3f);
        BossParticle ring = new BossParticle(BossParticle.Kind.RING, tint, 1.6f);
        BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, tint, 1.0f);

        // One ring is shown with no spread, then 14 sparks scatter around the top.
        DungeonFx.emit(level, ring, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        DungeonFx.emit(level, spark, x, y, z, 14, 0.35, 0.2, 0.35, 0.12);
        // Ten motes each start within ±0.3 horizontally. They rise at 0.08 to 0.20 with at most
        // ±0.015 sideways drift.
        for (int i = 0; i < 10; i++)
            DungeonFx.fling(
                level,
                mote,
                x + (rand.nextDouble() - 0.5) * 0.6,
                y,
                z + (rand.nextDouble() - 0.5) * 0.6,
                (rand.nextDouble() - 0.5) * 0.03,
                0.08 + rand.nextDouble() * 0.12,
                (rand.nextDouble() - 0.5) * 0.03
            );

        // A null player means everyone nearby hears both sounds, the opener included. The layered
        // amethyst break plays low at pitch 0.7, then the cache's own sound plays higher at 1.3.
        level.playSound(
            null,
            pos,
            ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK),
            SoundSource.BLOCKS,
            1.0f,
            0.7f
        );
        level.playSound(null, pos, ModSounds.of("act.realm.cache"), SoundSource.BLOCKS, 0.8f, 1.3f);
    }
}
