package me.welbevik.unbound.machine.jump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipTravel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A jump pad: a player standing on it picks another pad from a roster, the pad
 * charges, and the player is teleported onto the chosen pad.
 */
public class JumpPadBlockEntity extends DeviceBlockEntity {

    /** The progress point granted on a jump. */
    public static final String JUMPED = "jump_pad/made";

    /**
     * Tint shared by the roster window and the departure and arrival effects.
     */
    public static final int COLOUR = 0x7CE8FF;

    /**
     * Six extra panel values, at indices 5 through 10.
     */
    public static final int VALUES = 6;
    public static final int VALUE_OPEN = 5;
    public static final int VALUE_SHUT = 6;
    public static final int VALUE_PROGRESS = 7;
    public static final int VALUE_TOTAL = 8;
    public static final int VALUE_RANGE = 9;
    public static final int VALUE_BUSY = 10;

    /** Toggles whether other players may use this pad. */
    public static final int PRESS_GUESTS = 1;
    /** Opens the roster of pads reachable from here. */
    public static final int PRESS_ROSTER = 2;

    /** Base range per mark, in blocks. */
    private static final int[] RANGES = {400, 1500, 6000, 30_000_000, 30_000_000};
    /** Charge speed multiplier per mark. */
    private static final float[] HASTE = {1.0F, 1.3F, 1.7F, 2.2F, 4.0F};
    /** What a jump costs, before distance. */
    private static final int BASE_COST = 200;
    /** Extra energy per block of distance. */
    private static final double COST_PER_BLOCK = 2.0;

    /** Who keeps it. {@code null} until a player claims it. */
    private @Nullable UUID owner;
    /** The owner's name as it was when they claimed it, shown to other players. */
    private String keeper = "";
    private @Nullable Component name;
    private boolean open;
    /** Whether we have told the network we exist yet. */
    private boolean listed;

    // ----- a jump in progress --------------------------------------------------

    private @Nullable UUID traveller;
    private @Nullable BlockPos target;
    private int left;
    private int total;
    private int waits;
    /** Ticks left of the departure or arrival glow, counting down. */
    private int pulse;

    /**
     * What each player was offered last, indexed by roster row, so the row the
     * client sends back can be mapped to a destination.
     */
    private final Map<ServerPlayer, List<BlockPos>> offered = new WeakHashMap<>();

    public JumpPadBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        return 4000;
    }

    @Override
    protected int baseRate() {
        return 40;
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    // -------------------------------------------------------------------------
    // what a pad is
    // -------------------------------------------------------------------------

    private static Component text(String path, Object... args) {
        return Component.translatable("jump.unbound." + path, args);
    }

    /**
     * A player claimed this pad. Their name is kept so other players can see whose it is.
     */
    public void own(ServerPlayer player) {
        owner = player.getUUID();
        // The name is copied once, at claim time, so it stays as it was if the player later
        // renames.
        keeper = player.getGameProfile().name();
        setChanged();
        list();
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public boolean open() {
        return open;
    }

    public String keeper() {
        return keeper;
    }

    public Component label() {
        if (name != null) return name;
        return text("pad_at", worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
    }

    public void rename(Component newName) {
        name = newName;
        setChanged();
        list();
    }

    private void list() {
        if (!(level instanceof ServerLevel level) || owner == null) return;
        // An unnamed pad is listed with an empty name, which the roster shows as its coordinates.
        JumpNet.of(level).put(new JumpNet.Pad(worldPosition, owner, keeper, name == null ? "" : name.getString(), open));
        listed = true;
    }

    // -------------------------------------------------------------------------
    // the jump
    // -------------------------------------------------------------------------

    /** How far this one reaches, in blocks, by its mark and its upgrades. */
    private int range() {
        // Base range for the mark times reach(), rounded and capped at 30,000,000. For example,
        // mark one with a reach of 1.5 gives 600 blocks.
        return (int) Math.min(Math.round(RANGES[mark.ordinal()] * reach()), 30_000_000L);
    }

    /** What jumping that far costs, in energy. */
    private int cost(double distance) {
        // Capped before the int cast so a huge distance or multiplier cannot wrap negative. For
        // example, 100 blocks at an appetite of 1.0 costs 200 + 2 × 100 = 400.
        return (int) Math.min(Integer.MAX_VALUE, Math.round((BASE_COST + COST_PER_BLOCK * distance) * appetite()));
    }

    /** How many ticks the charge takes, by how far and the mark you built. */
    private int chargeTime(double distance) {
        // For example, mark one with no speed upgrades over 600 blocks gives (60 + 50) / 1.0 = 110
        // ticks. Mark two with one speed upgrade over 2400 blocks gives (60 + 100) / 1.95 = 82
        // ticks. Never less than 30 ticks.
        float haste = HASTE[mark.ordinal()] * (1.0F + 0.5F * count(Upgrade.SPEED));
        // 60 ticks base plus one tick per twelve blocks (up to 1200 blocks), scaled by haste
        return Math.max(30, Math.round((60.0F + (float) Math.min(distance, 1200.0) / 12.0F) / haste));
    }

    private boolean admits(ServerPlayer player) {
        // An unclaimed pad admits everyone.
        return open || owner == null || owner.equals(player.getUUID());
    }

    // -------------------------------------------------------------------------
    // the roster
    // -------------------------------------------------------------------------

    /**
     * Sends the player the roster of pads reachable from here, each row showing
     * distance and cost, and remembers the offered destinations by row.
     */
    public void openRoster(ServerPlayer player) {
        if (!(level instanceof ServerLevel level)) return;
        if (!admits(player)) {
            Notice.send(player, Notice.Kind.DENY, text("foreign", keeper));
            level.playSound(null, worldPosition, ModSounds.of("act.pad.deny"), SoundSource.BLOCKS, 0.5F, 1.4F);
            return;
        }

        List<BlockPos> dests = new ArrayList<>();
        List<RosterPayload.Row> rows = new ArrayList<>();
        int reach = range();
        for (JumpNet.Pad pad : JumpNet.of(level).reachable(player.getUUID(), worldPosition)) {
            // Straight-line distance in all three axes, so height difference counts toward range
            // and cost.
            double distance = Math.sqrt(pad.pos().distSqr(worldPosition));
            int cost = cost(distance);
            boolean far = distance > reach;
            // More than a full charge could ever hold, as opposed to more than is stored right
            // now.
            boolean tooDear = cost > capacity();
            boolean short_ = cost > energy();

            Component nameText = pad.name().isEmpty()
                    ? text("pad_at", pad.pos().getX(), pad.pos().getY(), pad.pos().getZ())
                    : Component.literal(pad.name());
            // Other players' pads show whose they are
            if (!pad.owner().equals(player.getUUID())) {
                nameText = text("guest_pad", nameText, pad.keeper());
            }

            // Only one reason is shown; too far outranks too dear, which outranks not enough
            // energy.
            Component detail = far
                    ? text("row.far", Math.round(distance), reach)
                    : tooDear
                            ? text("row.dear", Math.round(distance), cost)
                            : short_
                                    ? text("row.low", Math.round(distance), cost)
                                    : text("row.ok", Math.round(distance), cost);
            // Rows that cannot be jumped to right now are flagged
            int priority = (far || tooDear || short_) ? 4 : 0;
            // The row index is the list size before the add, so row n always maps to dests.get(n).
            rows.add(new RosterPayload.Row(dests.size(), nameText, detail, priority));
            dests.add(pad.pos());
            // The roster holds at most 48 rows.
            if (dests.size() >= 48) break;
        }
        // Each opening replaces the last offer, so a chosen row is always read against the newest
        // list.
        offered.put(player, dests);

        Component status = traveller != null
                ? text("status.charging")
                : text("status.ready", energy(), capacity(), reach >= 30_000_000 ? text("anywhere") : text("blocks", reach));

        Services.NETWORK.sendToPlayer(player, new RosterPayload(
                1, worldPosition, label(), status, COLOUR, rows, Component.empty(), true));
    }

    /** The player picked a roster row; -2 goes back to the device panel instead. */
    public void chosen(ServerPlayer player, int row) {
        if (!(level instanceof ServerLevel level)) return;
        // Silently ignored unless the player is in this level and within 8 blocks (64 squared) of
        // the pad's centre.
        if (player.level() != level || player.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 64) return;

        // Checked before the offer lookup, so going back works even with no roster open.
        if (row == -2) {
            PanelMenu.open(player, this, ModMenus.device(kind).get());
            return;
        }

        List<BlockPos> dests = offered.get(player);
        // Admission is checked again because the owner may have closed the pad since the roster
        // was sent.
        if (dests == null || row < 0 || row >= dests.size() || !admits(player)) return;
        BlockPos destination = dests.get(row);
        // Looked up again because the pad may have been removed or closed to this player since it
        // was offered.
        JumpNet.Pad pad = JumpNet.of(level).get(destination);

        if (traveller != null) {
            Notice.send(player, Notice.Kind.DENY, text("busy"));
            return;
        }
        if (pad == null || !pad.admits(player.getUUID())) {
            Notice.send(player, Notice.Kind.DENY, text("gone"));
            return;
        }
        double distance = Math.sqrt(destination.distSqr(worldPosition));
        if (distance > range()) {
            Notice.send(player, Notice.Kind.DENY, text("too_far", range()));
            return;
        }
        // Energy is only checked here; it is spent when the jump fires.
        if (cost(distance) > energy()) {
            Notice.send(player, Notice.Kind.DENY, text("no_energy", cost(distance), energy()));
            return;
        }
        if (!standing(player)) {
            // The traveller has to be on the pad for the charge to start
            Notice.send(player, Notice.Kind.DENY, text("step_on"));
            return;
        }

        traveller = player.getUUID();
        target = destination;
        total = chargeTime(distance);
        left = total;
        // The chunk-wait budget in jump() starts fresh for each charge.
        waits = 0;
        // Keep the destination chunk loaded while charging
        ShipTravel.ticket(level, destination.getX() + 0.5, destination.getZ() + 0.5);
        level.playSound(null, worldPosition, ModSounds.of("act.pad.charge"), SoundSource.BLOCKS, 1.0F, 1.3F);
        level.playSound(null, worldPosition, ModSounds.layer(SoundEvents.RESPAWN_ANCHOR_CHARGE),
                SoundSource.BLOCKS, 0.8F, 0.7F);
        Notice.send(player, Notice.Kind.PROGRESS, text("charging",
                pad.name().isEmpty()
                        ? text("pad_at", destination.getX(), destination.getY(), destination.getZ())
                        : Component.literal(pad.name()),
                (total + 19) / 20));
        setChanged();
    }

    private boolean standing(ServerPlayer player) {
        // Within 0.9 blocks of the pad's centre horizontally, with feet between 0.4 and 2.2 blocks
        // above the pad's base.
        return Math.abs(player.getX() - worldPosition.getX() - 0.5) <= 0.9
                && Math.abs(player.getZ() - worldPosition.getZ() - 0.5) <= 0.9
                && player.getY() >= worldPosition.getY() + 0.4
                && player.getY() <= worldPosition.getY() + 2.2;
    }

    @Override
    protected boolean work(ServerLevel level) {
        // Also runs after a load, which clears listed.
        if (!listed) {
            list();
            // Set even when list() returned early for an unclaimed pad, so it is not retried every
            // tick; own() lists it later.
            listed = true;
        }
        if (pulse > 0) pulse--;

        // With no jump under way, this keeps ticking only while the glow counts down.
        if (traveller == null || target == null) return pulse > 0;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(traveller);
        // The charge is dropped if the traveller logs off, changes dimension, steps off or mounts
        // something.
        if (player == null || player.level() != level || !standing(player) || player.isPassenger()) {
            cancel(level, player, "left");
            return false;
        }

        // Every second: renew the destination chunk ticket and hum with rising pitch
        if (left % 20 == 0 && left > 0) {
            ShipTravel.ticket(level, target.getX() + 0.5, target.getZ() + 0.5);
            level.playSound(null, worldPosition, ModSounds.of("act.pad.hum"),
                    SoundSource.BLOCKS, 1.2F, 0.8F + 1.2F * (1F - (float) left / total));
        }
        // Decremented after the hum check, so the jump fires on the tick that reaches zero.
        left--;
        if (left > 0) return true;

        jump(level, player, target);
        // The traveller is still set only when jump() is waiting for the chunk to load.
        return traveller != null || pulse > 0; // keep ticking while the departure glow fades
    }

    private void cancel(ServerLevel level, @Nullable ServerPlayer player, String why) {
        traveller = null;
        target = null;
        left = 0;
        level.playSound(null, worldPosition, ModSounds.of("act.pad.cancel"), SoundSource.BLOCKS, 0.8F, 1.1F);
        if (player != null) Notice.send(player, Notice.Kind.DENY, text(why));
        setChanged();
    }

    /** The moment the drive fires: checks the destination, spends the energy and teleports. */
    private void jump(ServerLevel level, ServerPlayer player, BlockPos destination) {
        JumpNet net = JumpNet.of(level);
        JumpNet.Pad pad = net.get(destination);
        if (pad == null || !pad.admits(player.getUUID())) {
            cancel(level, player, "gone");
            return;
        }
        /*
         * If the destination chunk is not loaded yet, renew the ticket and look again
         * shortly; give up after twelve tries.
         */
        if (level.getChunkSource().getChunkNow(destination.getX() >> 4, destination.getZ() >> 4) == null) {
            // Twelve retries at ten ticks each give about six seconds of waiting.
            if (++waits > 12) {
                cancel(level, player, "unreachable");
            } else {
                ShipTravel.ticket(level, destination.getX() + 0.5, destination.getZ() + 0.5);
                left = 10; // look again in half a second
            }
            return;
        }
        // Checked only once the chunk is loaded. A listing with no pad behind it is dropped from
        // the network.
        if (!(level.getBlockEntity(destination) instanceof JumpPadBlockEntity there)) {
            net.remove(destination);
            cancel(level, player, "gone");
            return;
        }
        // The two blocks above the destination must be clear for the player
        if (!level.getBlockState(destination.above()).getCollisionShape(level, destination.above()).isEmpty()
                || !level.getBlockState(destination.above(2)).getCollisionShape(level, destination.above(2)).isEmpty()) {
            cancel(level, player, "blocked");
            return;
        }

        double distance = Math.sqrt(destination.distSqr(worldPosition));
        // Energy may have drained during the charge
        if (!spend(cost(distance))) {
            cancel(level, player, "drained");
            return;
        }
        // Cleared before the teleport, so the traveller leaving the pad does not trigger a cancel.
        traveller = null;
        target = null;
        pulse = 30;

        Vec3 from = new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5);
        Vec3 to = new Vec3(destination.getX() + 0.5, destination.getY() + 1, destination.getZ() + 0.5);

        Moments.play(level, "jump/depart", from, COLOUR, player.getYRot(), null, null, 0);
        // The player lands one block above the destination's base, with no velocity and facing the
        // same way.
        player.teleport(new TeleportTransition(level, to, Vec3.ZERO, player.getYRot(), player.getXRot(),
                TeleportTransition.DO_NOTHING));
        // Any fall built up before the jump is not carried over to the landing.
        player.resetFallDistance();
        Moments.play(level, "jump/arrive", to, COLOUR, player.getYRot(), null, null, 0);
        // The arrival glow is set on the destination pad.
        there.pulse = 40;

        ProgressManager.grant(player, JUMPED);
        Notice.send(player, Notice.Kind.DONE, text("arrived", there.label(), Math.round(distance)));
        setChanged();
    }

    // -------------------------------------------------------------------------
    // the cards
    // -------------------------------------------------------------------------

    @Override
    public void pressed(ServerPlayer player, int id) {
        if (id == PRESS_ROSTER) {
            openRoster(player);
            return;
        }
        if (id != PRESS_GUESTS) return;

        // Anyone may toggle an unclaimed pad.
        if (owner != null && !owner.equals(player.getUUID())) {
            Notice.send(player, Notice.Kind.DENY, text("not_owner", keeper));
            return;
        }
        open = !open;
        setChanged();
        list();
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_OPEN -> open ? 1 : 0;
            // The inverse of VALUE_OPEN.
            case VALUE_SHUT -> open ? 0 : 1;
            case VALUE_PROGRESS -> traveller != null ? total - left : 0;
            // At least 1 while busy, so the total is never zero during a charge.
            case VALUE_TOTAL -> traveller != null ? Math.max(1, total) : 0;
            case VALUE_RANGE -> Mth.clamp(range(), 0, 30_000_000);
            case VALUE_BUSY -> traveller != null ? 1 : 0;
            default -> super.value(index);
        };
    }

    // -------------------------------------------------------------------------
    // bookkeeping
    // -------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("owner", UUIDUtil.CODEC, owner);
        out.putString("keeper", keeper);
        out.putBoolean("open", open);
        out.storeNullable("name", ComponentSerialization.CODEC, name);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        owner = in.read("owner", UUIDUtil.CODEC).orElse(null);
        keeper = in.getStringOr("keeper", "");
        open = in.getBooleanOr("open", false);
        name = in.read("name", ComponentSerialization.CODEC).orElse(null);
        // list() runs from the next tick, once the level is set.
        listed = false; // re-register ourselves with the jump network
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Takes the custom name of the item the pad was placed from.
        name = components.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Carries the name back onto the item when the pad is dropped.
        builder.set(DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput out) {
        super.removeComponentsFromTag(out);
        // The name travels as a component, so it is removed from the saved data here to avoid
        // keeping it twice.
        out.discard("name");
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Removes the listing so no roster offers a pad that no longer exists.
        if (level instanceof ServerLevel level) JumpNet.of(level).remove(pos);
    }
}
