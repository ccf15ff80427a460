/*
 * Hands out a per-player share of loot from a chest block. A use on the server goes to open.
 * Inside a dungeon, open first requires that DeepVictories records the dungeon as beaten and the
 * player as a victor. It then checks the taken set on TreasuryBlockEntity, marks the share, rolls
 * the entity's loot table once and schedules eject for each stack. Refusals go through refuse with
 * a reason key and a sound.
 */
package me.welbevik.unbound.block.dungeon;

import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A treasure chest that spends the prize one piece at a time.
 *
 * <p>Inside a dungeon it only opens once the dungeon is beaten, and only for its victors (or
 * players with infinite materials). Each player gets one share: the loot table is rolled when
 * the chest opens and the items are ejected toward the player one after another.
 */
public class TreasuryBlock extends Block implements EntityBlock {
    /** Ticks between successive prize ejections. */
    private static final int PACE = 3;
    /**
     * Colour shared by the open and eject particles.
     */
    private static final int GOLD = 0xF0C868;

    public TreasuryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TreasuryBlockEntity(pos, state);
    }

    // Using it with an item in hand falls through to the empty-hand use.
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Opens only on the server, for a ServerPlayer and a treasury entity; in every other case
        // the use still reports success.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer viewer
                && server.getBlockEntity(pos) instanceof TreasuryBlockEntity chest) {
            open(server, pos, viewer, chest);
        }
        return InteractionResult.SUCCESS;
    }

    private static void open(ServerLevel level, BlockPos pos, ServerPlayer player,
                             TreasuryBlockEntity chest) {
        // Outside any dungeon the start is null and the victory checks are skipped, so any player
        // may take a share.
        StructureStart start = DungeonWard.dungeonAt(level, pos);
        if (start != null) {
            DeepVictories record = DeepVictories.of(level);
            long dungeon = DungeonWard.key(start);
            if (!record.beaten(dungeon)) {
                refuse(level, pos, player, "sealed", ModSounds.of("act.dungeon.treasury.sealed"));
                return;
            }
            // Players with infinite materials pass even when they are not among the recorded
            // victors.
            if (!record.victor(dungeon, player.getUUID()) && !player.hasInfiniteMaterials()) {
                refuse(level, pos, player, "stranger", ModSounds.of("act.dungeon.treasury.sealed"));
                return;
            }
        }
        if (chest.taken(player.getUUID())) {
            refuse(level, pos, player, "taken", ModSounds.of("act.dungeon.treasury.taken"));
            return;
        }
        // With an empty loot id the use does nothing, and the player's share is not marked.
        if (chest.loot().isEmpty()) {
            return;
        }
        // The share is marked before rolling, so it is spent even when the table yields nothing or
        // the player leaves before the ejections run.
        chest.take(player.getUUID());

        LootTable table = level.getServer().reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.parse(chest.loot())));
        // The chest parameter set gets the block centre as origin and the player as the looting
        // entity, and the player's luck is applied to the roll.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> loot = table.getRandomItems(params);

        double cx = pos.getX() + 0.5D;
        double cy = pos.getY() + 1.05D;
        double cz = pos.getZ() + 0.5D;
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.RING, GOLD, 1.6F), cx, cy, cz, 1, 0, 0, 0, 0);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, GOLD, 1.2F), cx, cy, cz,
                12, 0.3D, 0.15D, 0.3D, 0.1D);
        DungeonFx.outline(level, pos, 1.05D, 0.70D, 12, 1.0F, 0.06D);
        level.playSound(null, pos, ModSounds.of("act.dungeon.treasury.open"), SoundSource.BLOCKS, 1.0F, 1.0F);
        Notice.send(player, Notice.Kind.DONE, Component.translatable("block.unbound.dungeon_treasury.share"));

        // Eject the prizes one by one.
        for (int i = 0; i < loot.size(); i++) {
            ItemStack prize = loot.get(i);
            // Stack i comes out 8 + i * PACE ticks later, so four stacks eject at 8, 11, 14 and 17
            // ticks; the lambda holds the player object, so ejections still run after the player
            // leaves.
            GearTasks.later(level, 8 + i * PACE, () -> eject(level, pos, player, prize));
        }
    }

    /** Tosses one prize out of the chest toward the player. */
    private static void eject(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack prize) {
        double cx = pos.getX() + 0.5D;
        double cy = pos.getY() + 1.10D;
        double cz = pos.getZ() + 0.5D;
        ItemEntity entity = new ItemEntity(level, cx, cy, cz, prize);
        // A small shove toward the player if they are still here, otherwise straight up.
        Vec3 fromCrate = player.isAlive() && player.level() == level
                ? player.position().subtract(cx, cy, cz) : Vec3.ZERO;
        // Dividing by at least 1 gives full push when the player is a block or more away and a
        // smaller shove when closer: 5 blocks east gives x speed 0.16, half a block east gives
        // 0.08, and Vec3.ZERO gives none.
        double horizontal = Math.max(1.0D, Math.hypot(fromCrate.x, fromCrate.z));
        double push = 0.16D;
        entity.setDeltaMovement(
                (fromCrate.x / horizontal) * push,
                0.30D,
                (fromCrate.z / horizontal) * push);
        // In vanilla item logic, an item with a target can be picked up only by that target, so
        // the prize is reserved for this player.
        entity.setTarget(player.getUUID());
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
        DungeonFx.emit(level, new BossParticle(BossParticle.Kind.MOTE, GOLD, 1.0F), cx, cy, cz,
                3, 0.15D, 0.10D, 0.15D, 0.03D);
        // Pitch varies between 0.9 and 1.2 so successive ejections don't sound identical.
        level.playSound(null, pos, ModSounds.of("act.dungeon.treasury.eject"), SoundSource.BLOCKS,
                0.8F, 0.9F + level.getRandom().nextFloat() * 0.3F);
    }

    /**
     * The reason is appended to the message key, so "taken" gives
     * block.unbound.dungeon_treasury.taken.
     */
    private static void refuse(ServerLevel level, BlockPos pos, ServerPlayer player, String reason, SoundEvent sound) {
        Notice.send(player, Notice.Kind.DENY,
                Component.translatable("block.unbound.dungeon_treasury." + reason));
        level.playSound(null, pos, sound, SoundSource.BLOCKS, 0.8F, 1.0F);
        DungeonFx.outline(level, pos, 1.02D, 0.55D, 8, 0.8F, 0.0D);
    }
}
