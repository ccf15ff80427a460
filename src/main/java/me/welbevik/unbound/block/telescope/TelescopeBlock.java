/*
 * Runs the telescope's anchor block. Its state records facing, whether someone observes and
 * whether the multiblock stands, while a TelescopeBlockEntity at the same position keeps eyes,
 * poured lava and the observer's id. A bare anchor assembles through TelescopeStructure once
 * nothing is missing, which is checked on placement, on click or through completed, and
 * disassemble takes it down again. On an assembled scope, items feed the block entity, and an
 * empty-hand click passes refusal before startObserving registers an ObservingSession with
 * ProgressManager and sends the client an OpenObservatoryPayload. finishObserving clears any
 * earlier session first, keeping OBSERVING, the observer id and the session in step.
 */
package me.welbevik.unbound.block.telescope;

import java.util.List;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.OpenObservatoryPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.spectral.Analyst;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The telescope's anchor block. Using the bare block assembles the
 * structure around it once every piece is in place; from then on a click
 * opens the observing screen, unless the scope refuses the observer.
 * The block itself renders nothing.
 */
public final class TelescopeBlock extends Block implements EntityBlock {

    /**
     * Horizontal direction the structure is built toward; socket offsets are turned from the north
     * layout by this value.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** A player is at the eyepiece. */
    public static final BooleanProperty OBSERVING = BooleanProperty.create("observing");
    /** The structure is standing around it. */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /** Minimum star brightness needed to observe under the open sky. */
    private static final float DARK_ENOUGH = 0.25f;

    /** Collision and outline shape: a 12-wide full-height column. */
    private static final VoxelShape SHAPE = Block.column(12, 0, 16);

    /**
     * Decides which structure is needed, which sky is observed, and how many eyes or lava buckets
     * the scope must hold. A count of zero turns off that item path in useItem.
     */
    private final TelescopeTier tier;

    public TelescopeBlock(TelescopeTier tier, BlockBehaviour.Properties props) {
        super(props);
        this.tier = tier;
        // A tier without a structure starts out assembled, so such a scope can be observed as soon
        // as it is placed and use never reaches build for it.
        registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(OBSERVING, false)
            .setValue(ASSEMBLED, TelescopeStructure.of(tier) == null));
    }

    public TelescopeTier tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or setValue on them in the constructor and
        // elsewhere would throw for an unknown property.
        builder.add(FACING, OBSERVING, ASSEMBLED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the direction the placer looks, while OBSERVING and ASSEMBLED keep their defaults,
        // so a tier with a structure is placed bare.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server assembles, and an anchor that is already assembled (a tier without a
        // structure) needs nothing more.
        if (!(level instanceof ServerLevel server) || state.getValue(ASSEMBLED)) return;
        TelescopeStructure structure = TelescopeStructure.of(tier);
        // Assembles right away if the structure is already complete.
        if (structure != null && structure.missing(level, pos).isEmpty()) {
            assemble(server, pos, state, structure);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Empty-hand clicks go straight to use, which either builds a bare scope or starts
        // observing.
        return use(state, level, pos, player);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // The anchor itself was clicked, so pos is also passed as the hit position, giving an
        // offset of zero from the anchor.
        return useItem(state, level, pos, player, stack, pos);
    }

    /**
     * Handles the spectrograph, lava buckets and Eyes of Ender used on the
     * assembled scope.
     *
     * <p>The socket for an eye is decided by where {@code hit} lies relative
     * to the anchor — see {@link #socket}.
     */
    InteractionResult useItem(BlockState state, Level level, BlockPos pos, Player player, ItemStack stack, BlockPos hit) {
        // A star scope can read the sun with the spectrograph.
        if (stack.is(ModItems.SPECTROGRAPH.get())
            && state.getValue(ASSEMBLED) && tier.sky() == TelescopeTier.Sky.STARS) {
            // A null result means the reading did not apply, and the click falls through to the
            // lava and eye checks.
            InteractionResult read = Analyst.sun(level, pos, player);
            if (read != null) return read;
        }
        // Only tiers that need lava accept buckets, and only once assembled; any other lava bucket
        // falls through to the eye check and then to TRY_WITH_EMPTY_HAND.
        if (tier.lava() > 0 && state.getValue(ASSEMBLED) && stack.is(Items.LAVA_BUCKET)) {
            return pourLava(level, pos, player, stack);
        }
        // TRY_WITH_EMPTY_HAND lets the game retry the click as an empty-hand use through
        // useWithoutItem, so holding an unrelated item can still build or open the scope.
        if (tier.eyes() == 0 || !state.getValue(ASSEMBLED) || !stack.is(Items.ENDER_EYE)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // On the client, or without the block entity, the click only reports success; every state
        // change happens on the server.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof TelescopeBlockEntity scope)) {
            return InteractionResult.SUCCESS;
        }
        // The offset from the anchor to the clicked block picks the socket; an offset that matches
        // no socket gets a hint and keeps the eye.
        int index = socket(state, hit.subtract(pos));
        if (index < 0) {
            Notice.send(player, Notice.Kind.HINT, message("socket"));
            return InteractionResult.SUCCESS;
        }
        // insertEye refuses a socket that is already filled. The eye is consumed only after it is
        // accepted, and consume leaves the stack alone for players with infinite materials.
        if (!scope.insertEye(index)) {
            Notice.send(player, Notice.Kind.DENY, message("socket_full"));
            return InteractionResult.SUCCESS;
        }
        stack.consume(1, player);
        // The sound plays at the socket and switches to the layered portal-fill sound once this
        // eye has made the scope awake.
        level.playSound(null, hit, scope.awake()
            ? ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL) : ModSounds.of("scope.lens"),
            SoundSource.BLOCKS, 1f, 1f);

        // awake is read after the insertion, so the final eye triggers the wake effects and the
        // DONE notice, while earlier eyes send progress as eyes set out of tier.eyes().
        if (scope.awake()) {
            level.playSound(null, pos, ModSounds.of("act.scope.rift.wake"), SoundSource.BLOCKS, 0.5f, 1.4f);
            server.sendParticles(new BossParticle(BossParticle.Kind.VOID_MOTE, 0xB070FF, 1.1f),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 28, 1.6, 1.2, 1.6, 0.05);
            server.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xD8B8FF, 1.3f),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 16, 1.6, 1.2, 1.6, 0.03);
            server.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xC8A0FF, 2.6f),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0, 0, 0, 0);
            Notice.send(player, Notice.Kind.DONE, message("awake"));
        } else {
            Notice.progress(player, Component.translatable("message.unbound.telescope.eye_set",
                scope.eyeCount(), tier.eyes()), scope.eyeCount(), tier.eyes());
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Pours a lava bucket into the scope; a full scope refuses it, and the
     * scope wakes once enough has been poured.
     */
    private InteractionResult pourLava(Level level, BlockPos pos, Player player, ItemStack stack) {
        // On the client, or without the block entity, the call only claims success; the server
        // pours.
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof TelescopeBlockEntity scope)) {
            return InteractionResult.SUCCESS;
        }
        // Returns false when the scope holds all it can take; the player then keeps the full
        // bucket.
        if (!scope.pourLava()) {
            Notice.send(player, Notice.Kind.DENY, message("lava_full"));
            return InteractionResult.SUCCESS;
        }
        if (!player.hasInfiniteMaterials()) {
            // Swaps the lava bucket for an empty one in the main hand; players with infinite
            // materials keep the full bucket.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.BUCKET)));
        }
        level.playSound(null, pos, scope.awake()
            ? ModSounds.layer(SoundEvents.BUCKET_EMPTY_LAVA) : ModSounds.of("scope.pour"),
            SoundSource.BLOCKS, 1f, 1f);
        // Cinders burst just below the anchor's top on every accepted pour, whether or not the
        // scope woke.
        server.sendParticles(new BossParticle(BossParticle.Kind.CINDER, 0xFFB050, 2.4f),
            pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 8, 0.25, 0.1, 0.25, 0.12);

        // Checked after pouring, so the pour that wakes the scope plays the ignite effects;
        // earlier pours send a progress notice against tier.lava().
        if (scope.awake()) {
            level.playSound(null, pos, ModSounds.layer(SoundEvents.BELL_RESONATE), SoundSource.BLOCKS, 1f, 0.6f);
            level.playSound(null, pos, ModSounds.of("scope.ignite"), SoundSource.BLOCKS, 0.7f, 0.6f);
            server.sendParticles(new BossParticle(BossParticle.Kind.EMBER, 0xFF9A40, 1.3f),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 24, 0.8, 0.6, 0.8, 0.03);
            server.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xFFB060, 2.2f),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0, 0, 0, 0);
            Notice.send(player, Notice.Kind.DONE, message("molten"));
        } else {
            Notice.progress(player, Component.translatable("message.unbound.telescope.lava_poured",
                scope.eyeCount(), tier.lava()), scope.eyeCount(), tier.lava());
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Which socket the offset from the anchor points at, as an index into
     * {@link #SOCKETS}, or -1. The socket offsets are turned to match the
     * block's facing before comparing.
     */
    private int socket(BlockState state, BlockPos face) {
        // Sockets sit exactly three blocks below the anchor; an offset at any other height matches
        // none.
        if (face.getY() != -3) return -1;
        // Counts quarter turns away from north; NORTH and any non-horizontal value keep zero.
        int turns = switch (state.getValue(FACING)) {
            case SOUTH -> 2;
            case WEST -> 1;
            case EAST -> 3;
            default -> 0;
        };
        for (int index = 0; index < SOCKETS.length; index++) {
            int x = SOCKETS[index][0];
            int z = SOCKETS[index][1];
            // Each pass maps (x, z) to (z, -x). For a west-facing scope, one turn moves socket 0
            // from (0, -2) to (-2, 0); for east, three turns carry it through (-2, 0) and (0, 2)
            // to (2, 0).
            for (int i = 0; i < turns; i++) {
                int t = z;
                z = -x;
                x = t;
            }
            // Indices keep the north order whatever the facing, so the block entity gets the same
            // socket numbers on a rotated scope.
            if (x == face.getX() && z == face.getZ()) return index;
        }
        return -1;
    }

    /** Horizontal socket offsets from the anchor for a north-facing scope, in socket order. */
    private static final int[][] SOCKETS = {{0, -2}, {-2, 0}, {0, 2}, {2, 0}};

    /**
     * Assembles the structure if the anchor is still bare and nothing is
     * missing any more; returns whether it did.
     */
    boolean completed(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        TelescopeStructure structure = TelescopeStructure.of(tier);
        // Bails out if the anchor was replaced, is already assembled or has no structure, so
        // repeated calls assemble at most once.
        if (state.getBlock() != this || state.getValue(ASSEMBLED) || structure == null) return false;
        if (!structure.missing(level, pos).isEmpty()) return false;
        assemble(level, pos, state, structure);
        return true;
    }

    /**
     * Tries to build a bare scope; an assembled one starts observing unless
     * it refuses the player.
     */
    InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        // A bare anchor clicked with a block in hand passes, so that block is placed as usual
        // instead of running a build check.
        if (!state.getValue(ASSEMBLED) && player.getMainHandItem().getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // The client only returns success; the server decides whether to build or observe.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer patron)) {
            return InteractionResult.SUCCESS;
        }
        // A bare anchor never starts observing: the click only tries to build.
        if (!state.getValue(ASSEMBLED)) {
            build(server, pos, state, patron);
            return InteractionResult.SUCCESS;
        }
        // refusal gives the first reason found, checking occupancy before the sky-specific
        // conditions.
        Component why = refusal(server, pos, state, patron);
        if (why != null) {
            Notice.send(patron, Notice.Kind.DENY, why);
        } else {
            startObserving(server, pos, state, patron);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Assembles the structure if nothing is missing; otherwise counts what
     * is missing and marks each missing piece where it belongs.
     */
    private void build(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer patron) {
        TelescopeStructure structure = TelescopeStructure.of(tier);
        if (structure == null) return; // built whole, reads as assembled
        List<TelescopeStructure.Piece> missing = structure.missing(level, pos);
        if (missing.isEmpty()) {
            assemble(level, pos, state, structure);
            return;
        }
        // Counts missing spots that hold a solid block that cannot be replaced, meaning something
        // else is in the way rather than the spot being empty.
        int blocked = 0;
        for (TelescopeStructure.Piece piece : missing) {
            BlockState occupant = level.getBlockState(pos.offset(piece.offset()));
            if (!occupant.isAir() && !occupant.canBeReplaced()) blocked++;
        }
        // Reports misplaced with the blocked count out of the total missing, or unfinished with
        // only the total. For example, three missing pieces with one blocked spot report 1 of 3
        // misplaced.
        Notice.send(patron, Notice.Kind.DENY, blocked > 0
            ? Component.translatable("message.unbound.telescope.misplaced", blocked, missing.size())
            : Component.translatable("message.unbound.telescope.unfinished", missing.size()));
        for (TelescopeStructure.Piece piece : missing) {
            BlockPos spot = pos.offset(piece.offset());
            BlockState occupant = level.getBlockState(spot);
            // Blocked spots are marked reddish and empty or replaceable ones pale, by the same
            // test as the count above.
            int colour = !occupant.isAir() && !occupant.canBeReplaced() ? 0xFF6A50 : 0xF4FAFF;
            // The marks go to this player only, three particles centred on each missing spot.
            level.sendParticles(patron, new BossParticle(BossParticle.Kind.MARK, colour, 1.2f),
                true, false, spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5, 3, 0.18, 0.18, 0.18, 0);
        }
        level.playSound(null, pos, ModSounds.of("scope.deny"), SoundSource.BLOCKS, 0.6f, 0.7f);
    }

    private void assemble(ServerLevel level, BlockPos pos, BlockState state, TelescopeStructure structure) {
        // The structure is placed first and ASSEMBLED set after it; UPDATE_ALL notifies neighbours
        // and clients of the new state.
        structure.assemble(level, pos);
        level.setBlock(pos, state.setValue(ASSEMBLED, true), Block.UPDATE_ALL);
        level.playSound(null, pos, ModSounds.of("scope.on"), SoundSource.BLOCKS, 1f, 1.1f);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_PLACE), SoundSource.BLOCKS, 0.4f, 0.6f);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFF4D8, 1.2f),
            pos.getX() + 0.5, pos.getY() - 0.5, pos.getZ() + 0.5, 24, 1.4, 1.0, 1.4, 0.12);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xE8F0FF, 1.3f),
            pos.getX() + 0.5, pos.getY() - 0.5, pos.getZ() + 0.5, 24, 1.4, 1.0, 1.4, 0.02);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xFFF4D8, 3.0f),
            pos.getX() + 0.5, pos.getY() - 0.5, pos.getZ() + 0.5, 1, 0, 0, 0, 0);
    }

    /**
     * Takes the structure down and drops the inserted eyes; when
     * {@code exclude} is given, an assembled anchor is reset to a bare one.
     */
    void disassemble(Level level, BlockPos pos, @Nullable BlockPos exclude) {
        // Tiers without a structure have nothing to take down, so their anchor is left untouched.
        TelescopeStructure structure = TelescopeStructure.of(tier);
        if (structure == null) return;
        structure.disassemble(level, pos, exclude);
        // Only the server drops the inserted eyes.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof TelescopeBlockEntity scope) scope.dropEyes();
        BlockState state = level.getBlockState(pos);
        // Without exclude the anchor's state is left as it is; with it, an assembled anchor goes
        // back to bare and stops showing an observer.
        if (exclude != null && state.getBlock() == this && state.getValue(ASSEMBLED)) {
            level.setBlock(pos, state.setValue(ASSEMBLED, false).setValue(OBSERVING, false),
                Block.UPDATE_ALL);
        }
        level.playSound(null, pos, ModSounds.of("scope.off"), SoundSource.BLOCKS, 1f, 0.9f);
    }

    /** Why this scope will not take an observer right now, or null. */
    private Component refusal(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer patron) {
        // A busy scope refuses only when ProgressManager reports someone other than this player
        // observing, so the current observer can click again.
        if (state.getValue(OBSERVING) && ProgressManager.observedByOther(level, pos, patron)) {
            return message("occupied");
        }
        // Void scopes need the End, open sky above the anchor and an awake block entity. The
        // refusal counts the eyes still needed, treating a missing block entity as zero inserted.
        if (tier.sky() == TelescopeTier.Sky.VOID) {
            if (level.dimension() != Level.END) return message("not_end");
            if (!level.canSeeSky(pos.above())) return message("no_sky");
            return level.getBlockEntity(pos) instanceof TelescopeBlockEntity scope && scope.awake()
                ? null : Component.translatable("message.unbound.telescope.no_eyes",
                    tier.eyes() - (level.getBlockEntity(pos) instanceof TelescopeBlockEntity s ? s.eyeCount() : 0));
        }
        // The magma sky needs no open sky, only enough lava.
        if (tier.sky() == TelescopeTier.Sky.MAGMA) {
            if (level.dimension() != Level.NETHER) return message("not_nether");
            // Without a block entity the amount counts as zero, so the shortfall shown is the full
            // tier.lava().
            int poured = level.getBlockEntity(pos) instanceof TelescopeBlockEntity s ? s.eyeCount() : 0;
            if (poured < tier.lava()) {
                return Component.translatable("message.unbound.telescope.no_lava", tier.lava() - poured);
            }
            return null;
        }
        // Inside an observatory reported by OwnWorks, every sky and brightness check below is
        // skipped.
        if (OwnWorks.observatory(level, pos)) return null;
        // A dimension without skylight, or a blocked view above the anchor, refuses before
        // brightness is read.
        if (!level.dimensionType().hasSkyLight() || !level.canSeeSky(pos.above())) return message("no_sky");
        // Star brightness under 0.25 refuses, blamed on clouds while it rains and on daylight
        // otherwise.
        if (level.environmentAttributes().getValue(EnvironmentAttributes.STAR_BRIGHTNESS, pos) < DARK_ENOUGH) {
            return message(level.isRaining() ? "clouds" : "too_bright");
        }
        return null;
    }

    /**
     * Adds the shared prefix, so message("occupied") resolves to
     * message.unbound.telescope.occupied.
     */
    private static Component message(String key) {
        return Component.translatable("message.unbound.telescope." + key);
    }

    private void startObserving(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer patron) {
        // Ending the earlier session first frees any other telescope this player was holding, so
        // one player never holds two scopes.
        finishObserving(patron); // ends any session the player already has
        // Records the observer's entity id, which finishObserving compares before freeing the
        // scope.
        if (level.getBlockEntity(pos) instanceof TelescopeBlockEntity scope) scope.observedBy(patron.getId());
        level.setBlock(pos, state.setValue(OBSERVING, true), Block.UPDATE_ALL);
        // The session keeps dimension and position, which finishObserving later uses to find and
        // free this block.
        ProgressManager.startObserving(patron, new ObservingSession(level.dimension(), pos, tier));
        // The client opens the observing screen only after the server-side state and session are
        // in place.
        Services.NETWORK.sendToPlayer(patron, new OpenObservatoryPayload(pos, tier));
    }

    /**
     * Ends the player's observing session and frees the telescope it was
     * held at, if that telescope is still loaded.
     */
    public static void finishObserving(ServerPlayer patron) {
        // Without a session there is nothing to end, so calling this more than once does no harm.
        ObservingSession session = ProgressManager.session(patron);
        if (session == null) return;
        ProgressManager.stopObserving(patron);
        // The scope may lie in another dimension than the player's current one; if that level is
        // missing or the position is not loaded, its block is left untouched.
        ServerLevel level = patron.level().getServer().getLevel(session.dimension());
        if (level == null || !level.isLoaded(session.pos())) return;
        // The observer id is cleared only while it still names this player, so another player's
        // claim survives.
        if (level.getBlockEntity(session.pos()) instanceof TelescopeBlockEntity scope
            && scope.observer() == patron.getId()) {
            scope.observedBy(-1);
        }
        BlockState state = level.getBlockState(session.pos());
        // The state is checked again because the block may have been replaced since the session
        // began.
        if (state.getBlock() instanceof TelescopeBlock && state.getValue(OBSERVING)) {
            level.setBlock(session.pos(), state.setValue(OBSERVING, false), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each anchor gets its own block entity, which keeps eyes, lava and the observer.
        return new TelescopeBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for the block itself, while SHAPE still collides and outlines.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The visual shape is empty, separate from the collision and outline SHAPE.
        return Shapes.empty();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation only turns FACING; the socket offsets follow from it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror maps this facing to.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
