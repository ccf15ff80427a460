/*
 * Runs the control block of a rocket multiblock, whose ASSEMBLED state property splits its
 * behaviour into two phases. While unassembled, clicks either let block items be placed or check
 * the tier's RocketStructure, marking missing pieces with particles or assembling it when none are
 * missing. Once assembled, use routes the held item to mounting, unmounting, pouring, refueling or
 * recharging, and falls back to opening the tier's panel menu. Fuel, charge and module slots live
 * in the RocketBlockEntity, whose serverTick runs every tick on the server only. Assembly and
 * disassembly change both the structure's blocks and this block's ASSEMBLED flag.
 */
package me.welbevik.unbound.block.rocket;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.item.LiquidBucketItem;
import me.welbevik.unbound.liquid.Liquid;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.fuel.FuelDepotBlockEntity;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModFluids;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.RocketModule;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.Route;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Rocket control block. Before assembly it stands for the unbuilt [RocketStructure] and marks
/// its missing pieces; once assembled it opens the rocket panel and takes fuel, cells and
/// mount modules.
public final class RocketBlock extends Block implements EntityBlock {
    /**
     * Set at placement to face the placer, and kept in step by rotate and mirror.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /// False while the structure is unbuilt; true once it has been assembled.
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /**
     * Chooses the structure layout, fuel, cell item, spent item, panel message prefix and menu for
     * every action on this block.
     */
    private final RocketTier tier;

    public RocketBlock(RocketTier tier, BlockBehaviour.Properties properties) {
        super(properties);
        this.tier = tier;

        // Every new block starts unassembled; only assemble sets the flag true and only
        // disassemble sets it back.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ASSEMBLED, false));
    }

    public RocketTier tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ASSEMBLED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the block toward the placer: a player looking north gets a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /// Assembles right away when placing this block completes the structure.
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Runs on the server only, so the client never assembles on its own.
        if (level instanceof ServerLevel serverLevel && RocketStructure.of(tier).missing(level, pos).isEmpty())
            assemble(serverLevel, pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // A PASS result from use lets vanilla go on and place the held block item.
        return use(state, level, pos, player, hand, hit);
    }

    /// Installs the held module at the mount under the hit point; with no mount there, the free
    /// mounts are shown instead.
    private void mount(ServerLevel level, RocketBlockEntity rocket, ServerPlayer player, ItemStack stack, Vec3 hit) {
        // A negative result means the hit point is over no mount.
        int mount = rocket.mountAt(hit);

        if (mount < 0) {
            Notice.send(player, Notice.Kind.DENY, message("no_mount"));
            level.playSound(null, rocket.getBlockPos(), ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS),
                    SoundSource.BLOCKS, 0.6F, 0.7F);
            showMounts(level, rocket, player);
            return;
        }

        // A false result leaves the stack untouched and reports the mount as taken.
        if (!rocket.mount(mount, stack)) {
            Notice.send(player, Notice.Kind.DENY, message("mount_taken"));
            return;
        }

        // Read before shrinking, because shrinking the last item empties the stack, and an empty
        // stack no longer names the module.
        var name = stack.getHoverName();

        // Creative players keep the module.
        if (!player.hasInfiniteMaterials())
            stack.shrink(1);

        Notice.send(player, Notice.Kind.DONE, message("mounted", name));

        level.playSound(null, rocket.getBlockPos(), ModSounds.of("act.rocket.board"), SoundSource.BLOCKS, 0.8F, 1.1F);
    }

    /// Marks every empty mount for the player, nudged slightly outward from the pad's center.
    private static void showMounts(ServerLevel level, RocketBlockEntity rocket, ServerPlayer player) {
        // The pad sits cabin() blocks below the control block.
        var pad = rocket.getBlockPos().below(RocketStructure.of(rocket.tier()).cabin());

        for (int mount = 0; mount < rocket.tier().mounts(); mount++) {
            // Mount n is stored in container slot 4 + n; occupied mounts are skipped.
            if (!rocket.getItem(4 + mount).isEmpty()) continue;

            var bay = rocket.mountPoint(mount);
            // Horizontal offset of the bay from the centre of the pad block, with height ignored.
            var outward = new Vec3(bay.x - pad.getX() - 0.5, 0.0, bay.z - pad.getZ() - 0.5);
            // A bay at (x+1.5, y, z+0.5) relative to the pad corner gives outward (1, 0, 0), so
            // the mark moves 0.3 further out. A bay within 0.01 of the centre has no usable
            // direction and is marked where it is.
            var point = outward.lengthSqr() < 1.0E-4 ? bay : bay.add(outward.normalize().scale(0.3));

            // Sent only to this player, forced so it shows at long range: three particles with a
            // 0.06 spread.
            level.sendParticles(player, new BossParticle(BossParticle.Kind.MARK, 0xF4FAFF, 1.2F),
                    true, false, point.x, point.y, point.z, 3, 0.06, 0.06, 0.06, 0.0);
        }
    }

    /// While unassembled, a held block item is placed normally instead of using the rocket.
    static boolean building(BlockState state, Player player, InteractionHand hand) {
        // Checked first in use, on both sides, so client and server agree to pass the click on to
        // block placement.
        return !state.getValue(ASSEMBLED) && player.getItemInHand(hand).getItem() instanceof BlockItem;
    }

    /// Assembles the structure if this block is still unassembled and no piece is missing.
    boolean completed(ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);

        // Returns false when the block at pos is no longer this one, is already assembled, or
        // still lacks pieces.
        if (state.getBlock() != this || state.getValue(ASSEMBLED) || !RocketStructure.of(tier).missing(level, pos).isEmpty())
            return false;

        assemble(level, pos, state);
        return true;
    }

    /// Handles a click on the rocket: building while unassembled, then mounting and unmounting
    /// modules, pouring fuel buckets, refueling, recharging, or opening the panel.
    InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                          BlockHitResult hit) {
        if (building(state, player, hand))
            return InteractionResult.PASS;

        // The client only reports success; all real work happens on the server.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer))
            return InteractionResult.SUCCESS;

        if (!(level.getBlockEntity(pos) instanceof RocketBlockEntity rocket))
            return InteractionResult.PASS;

        if (!state.getValue(ASSEMBLED)) {
            // Either assembles the structure or marks its missing pieces.
            build(serverLevel, pos, state, serverPlayer);

            // state holds the value from before build ran, so in this branch the panel opens only
            // when rocket.loaded() holds.
            if (!state.getValue(ASSEMBLED) && rocket.loaded())
                PanelMenu.open(serverPlayer, rocket, ModMenus.rocket(tier).get());

            return InteractionResult.SUCCESS;
        }

        // Order matters: modules first, then sneak unmounting, liquid buckets, canisters, cells
        // and wrong fuel, with the panel as the fallback.
        var held = player.getItemInHand(hand);

        if (RocketModule.of(held) != null) {
            mount(serverLevel, rocket, serverPlayer, held, hit.getLocation());
            return InteractionResult.SUCCESS;
        }

        // Sneaking with an empty hand over an occupied mount removes the module; any other case
        // falls through and opens the panel.
        if (held.isEmpty() && player.isShiftKeyDown()) {
            int mount = rocket.mountAt(hit.getLocation());

            if (mount >= 0 && !rocket.getItem(4 + mount).isEmpty()) {
                var returned = rocket.unmount(mount);
                serverPlayer.getInventory().placeItemBackInInventory(returned, Prediction.SERVER_ONLY);
                Notice.send(serverPlayer, Notice.Kind.DONE, message("unmounted"));
                level.playSound(null, pos, ModSounds.of("act.rocket.hatch"), SoundSource.BLOCKS, 0.8F, 1.3F);
                return InteractionResult.SUCCESS;
            }
        }

        // Only liquids with a pipe form count here; pour then checks that the liquid matches the
        // tier's fuel.
        if (held.getItem() instanceof LiquidBucketItem liquid && liquid.liquid().pipe() != null) {
            pour(serverLevel, pos, rocket, serverPlayer, hand, held, liquid.liquid());
            return InteractionResult.SUCCESS;
        }

        // Null for tiers without a canister, which then accept only cells or poured fuel.
        var canister = tier.fuel().canister();

        // The wrong-fuel notice names the tier's canister, or the held item itself when the tier
        // has none.
        if (canister != null && held.is(canister)) refuel(serverLevel, pos, rocket, serverPlayer, held);
        else if (held.is(tier.cell())) recharge(serverLevel, pos, rocket, serverPlayer, held);
        else if (FuelDepotBlockEntity.fuelOf(held) != null)
            Notice.send(serverPlayer, Notice.Kind.DENY,
                    message(tier, "wrong_fuel", Component.translatable((canister != null ? canister : held.getItem()).getDescriptionId())));
        else PanelMenu.open(serverPlayer, rocket, ModMenus.rocket(tier).get());

        return InteractionResult.SUCCESS;
    }

    // region ticking

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so rocket state advances only on the server.
        return level.isClientSide() ? null : (lvl, pos, st, entity) -> {
            if (entity instanceof RocketBlockEntity rocket) rocket.serverTick();
        };
    }

    // endregion

    // region hull work

    private void refuel(ServerLevel level, BlockPos pos, RocketBlockEntity rocket, ServerPlayer player, ItemStack held) {
        if (rocket.fuelFull()) {
            Notice.send(player, Notice.Kind.DENY, message("tank_full"));
            return;
        }

        // Each canister adds one unit of fuel.
        rocket.setFuel(rocket.fuel() + 1);
        swap(player, held, ModItems.EMPTY_CANISTER.get());
        // Pitch rises as the tank fills: 5 of 10 gives 0.8 + 0.4 × 5 / 10 = 1.0, and a full tank
        // gives 1.2.
        level.playSound(null, pos, ModSounds.of("act.rocket.refuel"), SoundSource.BLOCKS, 0.8F, 0.8F + 0.4F * rocket.fuel() / rocket.tank());
        Notice.progress(player, message(tier, "fuel", rocket.fuel(), rocket.tank()), rocket.fuel(), rocket.tank());
    }

    /// Pours one bucket (1000 units) of the tier's fuel into the tank and leaves the emptied
    /// bucket in the hand.
    private void pour(ServerLevel level, BlockPos pos, RocketBlockEntity rocket, ServerPlayer player,
                      InteractionHand hand, ItemStack held, Liquid poured) {
        // Maps the tier's fuel through its pipe fluid to a Liquid, compared by identity with the
        // poured one.
        var fuel = Liquid.of(Pipes.Fluid.of(tier.fuel()));

        if (poured != fuel) {
            Notice.send(player, Notice.Kind.DENY, message(tier, "wrong_fuel", Component.translatable(ModFluids.bucket(fuel).getDescriptionId())));
            return;
        }

        // tank() counts whole units while poured() counts 1000 per unit. With tank 8 the limit is
        // 8000, so at poured 7500 a bucket would reach 8500 and is refused; a bucket is never
        // split.
        if (rocket.poured() + 1000 > rocket.tank() * 1000) {
            Notice.send(player, Notice.Kind.DENY, message("tank_full"));
            return;
        }

        rocket.pour(1000);
        // The vanilla helper gives back an empty bucket, or leaves the full one with creative
        // players.
        player.setItemInHand(hand, BucketItem.getEmptySuccessItem(held, player));
        // Read after pouring, so pitch and progress show the new level.
        level.playSound(null, pos, poured.emptySound(), SoundSource.BLOCKS, 0.8F, 0.8F + 0.4F * rocket.fuel() / rocket.tank());
        Notice.progress(player, message(tier, "fuel", rocket.fuel(), rocket.tank()), rocket.fuel(), rocket.tank());
    }

    private void recharge(ServerLevel level, BlockPos pos, RocketBlockEntity rocket, ServerPlayer player, ItemStack held) {
        if (rocket.chargeFull()) {
            Notice.send(player, Notice.Kind.DENY, message(tier, "charge_full"));
            return;
        }

        // Each cell adds one charge, and the tier's spent item is handed back through swap.
        rocket.setCharge(rocket.charge() + 1);
        swap(player, held, tier.spent());
        // Space-route tiers use one recharge sound and all other routes use the chain variant.
        level.playSound(null, pos, tier.route() == Route.SPACE ? ModSounds.of("act.rocket.recharge") : ModSounds.of("act.rocket.recharge.chain"),
                SoundSource.BLOCKS, 0.6F, 1.4F);
        Notice.progress(player, message(tier, "charge", rocket.charge(), rocket.cells()), rocket.charge(), rocket.cells());
    }

    private static void swap(ServerPlayer player, ItemStack held, @Nullable Item spent) {
        // Creative players neither lose the held item nor receive a spent one.
        if (player.hasInfiniteMaterials()) return;

        held.shrink(1);

        // Hands back the emptied container, if the consumed item leaves one.
        if (spent != null)
            player.getInventory().placeItemBackInInventory(new ItemStack(spent), Prediction.SERVER_ONLY);
    }

    // endregion

    // region messages

    public static Component message(RocketTier tier, String key, Object... args) {
        // Per-tier texts are keyed by the tier's panel name; the overload below uses keys shared
        // by all rockets.
        return Component.translatable("message.unbound." + tier.panel() + "." + key, args);
    }

    static Component message(String key, Object... args) {
        return Component.translatable("message.unbound.rocket." + key, args);
    }

    // endregion

    // region assembly

    private void build(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        var structure = RocketStructure.of(tier);
        var missing = structure.missing(level, pos);

        if (missing.isEmpty()) {
            assemble(level, pos, state);
            return;
        }

        // Reports how many pieces are still missing.
        Notice.send(player, Notice.Kind.DENY, message(tier, "unfinished", missing.size()));

        // Marks each missing piece for the player.
        for (var piece : missing) {
            // Piece offsets are relative to the control block, and each mark is centred in its
            // block.
            var target = pos.offset(piece.offset());
            level.sendParticles(player, new BossParticle(BossParticle.Kind.MARK, 0xF4FAFF, 1.2F),
                    true, false, target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, 3, 0.18, 0.18, 0.18, 0.0);
        }

        // Uses the same low bass cue as a click with no mount under it.
        level.playSound(null, pos, ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), SoundSource.BLOCKS, 0.6F, 0.7F);
    }

    private void assemble(ServerLevel level, BlockPos pos, BlockState state) {
        var structure = RocketStructure.of(tier);
        // The structure assembles before the flag is set, and UPDATE_ALL passes the new state to
        // neighbours and clients.
        structure.assemble(level, pos);

        level.setBlock(pos, state.setValue(ASSEMBLED, true), Block.UPDATE_ALL);

        // The effects centre halfway up the structure above the cabin block, spread over a third
        // of its height.
        var cabin = pos.below(structure.cabin());
        level.playSound(null, pos, ModSounds.of("act.rocket.assemble"), SoundSource.BLOCKS, 1.0F, 0.9F);
        level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_PLACE), SoundSource.BLOCKS, 0.4F, 0.6F);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFF4D8, 1.2F),
                cabin.getX() + 0.5, cabin.getY() + structure.height() / 2.0, cabin.getZ() + 0.5,
                30, 1.2, structure.height() / 3.0, 1.2, 0.12);
        level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xE8F0FF, 1.3F),
                cabin.getX() + 0.5, cabin.getY() + structure.height() / 2.0, cabin.getZ() + 0.5,
                30, 1.2, structure.height() / 3.0, 1.2, 0.02);
        level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0xFFF4D8, 3.0F),
                cabin.getX() + 0.5, cabin.getY() + structure.height() / 2.0, cabin.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * skip goes to the structure's disassembly unchanged. With skip null, this block's own state,
     * fuel and charge stay as they are.
     */
    void disassemble(Level level, BlockPos pos, @Nullable BlockPos skip) {
        var structure = RocketStructure.of(tier);
        structure.disassemble(level, pos, skip);

        // If this block survives, it goes back to unassembled and its fuel and charge are reset.
        var state = level.getBlockState(pos);

        // Only when skip is given and this block still stands assembled; an empty tank and charge
        // mean the rocket must be refilled after it is rebuilt.
        if (skip != null && state.getBlock() == this && state.getValue(ASSEMBLED)) {
            level.setBlock(pos, state.setValue(ASSEMBLED, false), Block.UPDATE_ALL);

            if (level.getBlockEntity(pos) instanceof RocketBlockEntity rocket) {
                rocket.setFuel(0);
                rocket.setCharge(0);
            }
        }

        // Played in every case, even when nothing here changed.
        level.playSound(null, pos, ModSounds.of("act.rocket.disassemble"), SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    // endregion

    // region model

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RocketBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block itself draws no model.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring turns FACING by the rotation the mirror implies for it, so facing and rotate
        // stay consistent.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // endregion
}
