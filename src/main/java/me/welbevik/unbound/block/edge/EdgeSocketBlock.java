package me.welbevik.unbound.block.edge;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModKuiper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A socket of the Edge Ring. Empty, it is invisible and has no collision; using a keystone on it
 * hands its link to {@link EdgeRing#close} and spends the keystone.
 */
public final class EdgeSocketBlock extends Block {

    /** Whether the socket has been filled. */
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");
    /** Link index passed to {@link EdgeRing#close} when the socket is filled. */
    public static final IntegerProperty LINK = IntegerProperty.create("link", 0, 7);
    /** Set when the ring wakes. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public EdgeSocketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed socket starts empty, unlit, with link 0. LINK allows 0 to 7.
        registerDefaultState(stateDefinition.any().setValue(FILLED, false).setValue(LINK, 0).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILLED, LINK, LIT);
    }

    /* ------------------------------------------------------------------ shape -- */

    /** An empty socket is invisible; a filled one renders its model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FILLED) ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty socket has no collision, so players pass through it. A filled socket is a full
        // block.
        return state.getValue(FILLED) ? Shapes.block() : Shapes.empty();
    }

    /* ------------------------------------------------------------------ the seat -- */

    /** Touching an empty socket by hand tells the player it is empty. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A filled socket takes no part in use.
        if (state.getValue(FILLED)) return InteractionResult.PASS;
        // Only the server sends the notice. Both sides return SUCCESS, so the hand swings on the
        // client.
        if (level instanceof ServerLevel)
            Notice.send(player, Notice.Kind.DENY, EdgeRing.text("socket.empty"));
        return InteractionResult.SUCCESS;
    }

    /** A keystone used on an empty socket closes the ring's link and is spent;
     *  any other item falls through to the empty-hand use. */
    @Override
    protected InteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (state.getValue(FILLED)) return InteractionResult.PASS;
        // Any other item falls through to useWithoutItem, which gives the empty-socket notice.
        if (!item.is(ModKuiper.KEYSTONE.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Closing and spending happen only on the server. The client still returns SUCCESS to show
        // the use.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // The socket's own LINK value decides which link is closed.
            EdgeRing.close(sl, pos, state.getValue(LINK), sp);
            item.consume(1, player); // the keystone is spent
        }
        return InteractionResult.SUCCESS;
    }

    /** An empty socket gives off occasional pale motes. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Filled sockets give off no motes. Empty ones emit on about one tick in three.
        if (state.getValue(FILLED) || random.nextInt(3) != 0) return;
        level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0x9FE0FF, 1 + random.nextFloat() * 0.6f),
                pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                0, 0.006, 0);
    }
}
