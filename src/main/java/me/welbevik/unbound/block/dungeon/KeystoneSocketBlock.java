/*
 * An item socket: the block entity holds the key and group, and only a stack that Puzzles.matches
 * against that key is accepted. A match consumes one item and swaps in the filled variant. It then
 * plays effects and calls Puzzles.openNearest for the socket's group. Any other item falls through
 * to the empty-hand use, which names the needed key. The filled variant passes on both kinds of
 * use.
 */
package me.welbevik.unbound.block.dungeon;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**              Keystone Socket
 *  Unlocks when you insert the item matching its key — only that one.
 *  With an empty hand it tells the player which key it needs.
 */
public class KeystoneSocketBlock extends Block implements EntityBlock {

    /**
     * Fixed per registered block; the empty and filled sockets are separate blocks made by this
     * class.
     */
    private final boolean filled;

    public KeystoneSocketBlock(boolean filled, BlockBehaviour.Properties properties) {
        super(properties);
        this.filled = filled;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PuzzleBlockEntity(pos, state);
    }

    /** Empty hand: if a key is set, tell the player which one is needed. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (filled) return InteractionResult.PASS;
        // The notice is sent on the server only, and only when a key is set; the result is SUCCESS
        // either way.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PuzzleBlockEntity socket && !socket.key().isEmpty())
            Notice.send(player, Notice.Kind.DENY, Component.translatable(
                    "block.unbound.keystone_socket.needs", Puzzles.name(socket.key())));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (filled) return InteractionResult.PASS;
        // TRY_WITH_EMPTY_HAND makes the game call useWithoutItem next, so a wrong item still shows
        // which key is needed.
        if (!(level.getBlockEntity(pos) instanceof PuzzleBlockEntity socket) || !Puzzles.matches(stack, socket.key()))
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client only reports success; consuming the key, swapping the block and opening the
        // group happen on the server.
        if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        stack.consume(1, player);   // the key is used up

        // The group is read before the swap replaces the block at pos, so the value is already in
        // hand whatever happens to the block entity there.
        String groupId = socket.group();
        Puzzles.swap(sl, pos, ModBlocks.KEYSTONE_SOCKET_FILLED.get());
        sl.playSound(null, pos, ModSounds.of("act.dungeon.keystone"), SoundSource.BLOCKS, 1f, 1.1f);

        // The flash right in front of the clicked face.
        Direction face = hit.getDirection();
        // 0.6 from the centre puts the flash just outside the face the player clicked.
        double fx = pos.getX() + 0.5 + face.getStepX() * 0.6;
        double fy = pos.getY() + 0.5 + face.getStepY() * 0.6;
        double fz = pos.getZ() + 0.5 + face.getStepZ() * 0.6;
        DungeonFx.emit(sl, DungeonFx.particle(sl, BossParticle.Kind.RING, 1.6f), fx, fy, fz, 1, 0, 0, 0, 0);
        DungeonFx.emit(sl, DungeonFx.particle(sl, BossParticle.Kind.SPARK, 1.2f), fx, fy, fz, 12, 0.3, 0.3, 0.3, 0.08);
        DungeonFx.emit(sl, DungeonFx.particle(sl, BossParticle.Kind.MOTE, 1.0f),
                pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 6, 0.3, 0.1, 0.3, 0.03);

        // Open what belongs to this socket's group.
        Puzzles.openNearest(sl, pos, groupId, b -> b instanceof KeystoneSocketBlock, false);
        return InteractionResult.SUCCESS;
    }
}
