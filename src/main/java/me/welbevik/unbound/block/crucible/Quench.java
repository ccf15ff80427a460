/*
 * A two-step forge puzzle built from two blocks and one item. The hearth gives a hot billet, and
 * only when the player holds none. The billet counts its carried ticks in its damage value and is
 * removed after HotBillet.HEAT of them. The trough swaps one billet for a tempered ring. The first
 * such swap marks the trough's puzzle entity solved and opens its group. The hearth's check and
 * the trough's match both use the registered ModCrucible.HOT_BILLET item, so a billet has to go
 * from hearth to trough before it cools.
 */
package me.welbevik.unbound.block.crucible;

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.block.dungeon.DungeonFx;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.LoreItem;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModCrucible;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The quench: the <b>hearth</b> hands out a {@linkplain Quench.HotBillet hot billet} that cools
 * away while carried; the <b>trough</b> takes it and gives back a tempered ring, solving its
 * puzzle group.
 */
public final class Quench {

    /**
     * Only a holder for the nested block and item classes, so it is never instantiated.
     */
    private Quench() {}

    // ---- blocks -----------------------------------------------------------------------------

    public static final class Hearth extends Block implements CrucibleProbe {
        /**
         * Horizontal facing that only orients the hearth. New hearths default to north, and rotate
         * and mirror keep this value in step with structure transforms.
         */
        public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

        public Hearth(BlockBehaviour.Properties props) {
            super(props);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // On the client, or for a non-server player, this only reports success. Every give,
            // sound and notice happens on the server pass.
            if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
                return InteractionResult.SUCCESS;
            }

            // Only one billet at a time.
            if (carrying(player)) {
                // Nothing is given here and no progress is granted. The player has to use up or
                // lose the billet they hold first.
                Notice.send(player, Notice.Kind.DENY, Crucible.text("quench.have"));
                return InteractionResult.SUCCESS;
            }
            // A fresh stack has damage 0, so it starts with the full HEAT ticks of heat.
            var billet = new ItemStack(ModCrucible.HOT_BILLET.get());
            if (!player.getInventory().add(billet)) {
                // When the inventory cannot take the billet, it is dropped at the player's feet
                // instead of being lost.
                player.spawnAtLocation(server, billet);
            }
            server.playSound(null, pos, ModSounds.of("act.crucible.billet"), SoundSource.BLOCKS, 1.0f, 0.7f);
            server.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_USE), SoundSource.BLOCKS, 0.6f, 1.3f);
            DungeonFx.emit(server, new BossParticle(BossParticle.Kind.SPARK, 0xFFB040, 1.5f),
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 14, 0.3, 0.2, 0.3, 0.12);
            // The seconds shown use integer division, so 600 / 20 gives 30 seconds.
            Notice.send(player, Notice.Kind.HINT, Crucible.text("quench.take", HotBillet.HEAT / 20));

            ProgressManager.grant(sp, "crucible/billet");
            return InteractionResult.SUCCESS;
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text("quench.probe.hearth"));
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }
    }

    public static class Trough extends Block implements EntityBlock, CrucibleProbe {
        public Trough(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new CruciblePuzzleBlockEntity(pos, state);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // For any other held item, returning TRY_WITH_EMPTY_HAND lets useWithoutItem run. That
            // sends the "quench.empty" denial.
            if (!stack.is(ModCrucible.HOT_BILLET.get())) {
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
                return InteractionResult.SUCCESS;
            }

            // Exactly one billet is used, however much heat it has left. A billet one tick from
            // cooling quenches the same as a fresh one.
            stack.shrink(1);
            var ring = new ItemStack(ModCrucible.TEMPERED_RING.get());
            // A full inventory drops the ring at the player rather than keeping the billet.
            if (!player.getInventory().add(ring)) {
                player.spawnAtLocation(server, ring);
            }

            server.playSound(null, pos, ModSounds.of("act.crucible.quench"), SoundSource.BLOCKS, 1.6f, 0.6f);
            server.playSound(null, pos, ModSounds.layer(SoundEvents.BELL_RESONATE), SoundSource.BLOCKS, 1.2f, 1.2f);
            DungeonFx.emit(server, new BossParticle(BossParticle.Kind.STEAM, 0xE8E0D8, 2.0f),
                    pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 18, 0.5, 0.4, 0.5, 0.05);
            DungeonFx.emit(server, new BossParticle(BossParticle.Kind.RING, 0x9AD8FF, 1.6f),
                    pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0d, 0d, 0d, 0d);
            Notice.send(player, Notice.Kind.DONE, Crucible.text("quench.done"));

            ProgressManager.grant(sp, "crucible/quench");
            // The first quench solves the trough's puzzle group and opens it.
            if (level.getBlockEntity(pos) instanceof CruciblePuzzleBlockEntity be
                    && !be.group().isEmpty() && !be.solved()) {
                // Marking the entity solved stops later quenches from reopening the group. Those
                // quenches still give rings and sounds. An entity with an empty group never opens
                // anything.
                be.solve();
                // The trough's own position and its stored group decide what Puzzles opens.
                Puzzles.open(server, pos, be.group());
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The denial is sent only on the server so the player gets it once. Both sides still
            // return SUCCESS.
            if (!level.isClientSide()) {
                Notice.send(player, Notice.Kind.DENY, Crucible.text("quench.empty"));
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public List<Component> probe(BlockState state) {
            return List.of(Crucible.text("quench.probe.trough"));
        }
    }

    // ---- item --------------------------------------------------------------------------------

    public static class HotBillet extends Item {
        /** Ticks a carried billet stays hot. */
        public static final int HEAT = 600;

        public HotBillet(Item.Properties props) {
            super(props);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> consumer, TooltipFlag flag) {
            // The tooltip is only the lore looked up under this item's description id with ".lore"
            // appended. It does not show the remaining heat.
            LoreItem.appendLore(getDescriptionId() + ".lore", consumer);
        }

        // Heat is counted down in the damage value while carried; at HEAT the billet goes cold and
        // vanishes. The last ten seconds are shown to the player.
        @Override
        public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
            // The damage value is used as a tick counter. A stack at damage 599 becomes wear 600,
            // reaches HEAT and is removed, so a billet lasts 600 inventory ticks.
            int wear = stack.getDamageValue() + 1;
            if (wear >= HEAT) {
                // Setting the count to 0 empties the stack in place. The sound, ash and warning
                // come after, at the holder's position.
                stack.setCount(0);
                level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                        ModSounds.of("act.crucible.billet.cold"), SoundSource.PLAYERS, 0.8f, 0.8f);
                DungeonFx.emit(level, new BossParticle(BossParticle.Kind.ASH, 0x8A7A6A, 1.2f),
                        holder.getX(), holder.getY() + 1.0, holder.getZ(), 8, 0.3, 0.3, 0.3, 0.03);
                if (holder instanceof ServerPlayer sp) {
                    Notice.send(sp, Notice.Kind.WARN, Crucible.text("quench.cold"));
                }
            } else {
                // Storing the new count each tick is what moves the billet toward HEAT. It also
                // keeps the value across saves and slot moves.
                stack.setDamageValue(wear);
                // Only every twentieth tick is checked, about once a second.
                if (wear % 20 == 0 && holder instanceof ServerPlayer sp) {
                    var left = (HEAT - wear) / 20;
                    // The bar shows only in the last ten seconds. At wear 400 the code gives left
                    // (600-400)/20 = 10 and a fraction of 200/600 ≈ 0.33. At wear 380, left is 11
                    // and nothing is shown.
                    if (left <= 10) {
                        Notice.progress(sp, Crucible.text("quench.cooling", left), (float) (HEAT - wear) / HEAT);
                    }
                }
            }
        }
    }

    /** Whether the player already holds a billet in any inventory slot. */
    private static boolean carrying(Player player) {
        // Checks every slot index up to the inventory's container size and returns on the first
        // billet found.
        var hot = ModCrucible.HOT_BILLET.get();
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(hot)) {
                return true;
            }
        }
        return false;
    }
}
