/*
 * Stores the orbital heart's block-entity state: an owner UUID and display name, a per-item tally
 * of what was given, and a charge cycle made of a start tick, a fired flag and a station string.
 * The stage is read from the block state rather than stored here, so rewind acts only while the
 * block itself reports CHARGING. The owner and charge mutators call sync, which marks the entity
 * dirty and pushes a block update so clients get the reduced update tag; the item tallies and the
 * fired flag only mark it dirty. On server-side removal the tallied items drop as stacks before
 * EmitterWork.removed runs.
 */
package me.welbevik.unbound.space.emitter;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.registry.ModOrbital;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Orbital Heart — keeps its owner, the items given to it and its charge toward a station. */
public class OrbitalHeartBlockEntity extends BlockEntity {

    /**
     * Item tallies are saved under their registry id strings so they fit this String-to-int map
     * codec.
     */
    private static final Codec<Map<String, Integer>> GIVEN =
            Codec.unboundedMap(Codec.STRING, Codec.INT);

    private @Nullable UUID owner;
    private String ownerName = "";
    /**
     * Insertion-ordered, so items save and drop in the order they were first given.
     */
    private final Map<Item, Integer> given = new LinkedHashMap<>();
    /**
     * Game tick the charge began; link and settle reset it to 0.
     */
    private long chargeStart;
    private boolean fired;
    private String station = "";

    public OrbitalHeartBlockEntity(BlockPos pos, BlockState state) {
        super(ModOrbital.HEART_ENTITY.get(), pos, state);
    }

    /**
     * Falls back to IDLE when the current block state lacks the STAGE property.
     */
    public OrbitalHeartBlock.Stage stage() {
        BlockState state = getBlockState();
        return state.hasProperty(OrbitalHeartBlock.STAGE)
                ? state.getValue(OrbitalHeartBlock.STAGE)
                : OrbitalHeartBlock.Stage.IDLE;
    }

    public @Nullable UUID owner() { return owner; }
    public String ownerName() { return ownerName; }

    public void own(UUID owner, String name) {
        this.owner = owner;
        this.ownerName = name;
        sync();
    }

    public int given(Item item) { return given.getOrDefault(item, 0); }

    public void give(Item item, int count) {
        // merge adds to any existing tally: giving 3 and then 5 of the same item stores 8.
        given.merge(item, count, Integer::sum);
        setChanged();
    }

    public void clearGiven() {
        given.clear();
        setChanged();
    }

    public long chargeStart() { return chargeStart; }
    public boolean fired() { return fired; }
    public void fired(boolean fired) { this.fired = fired; setChanged(); }
    public String station() { return station; }

    /** Begins a charge cycle toward {@code station}. */
    public void charge(long now, String station) {
        this.chargeStart = now;
        this.station = station;
        this.fired = false;
        sync();
    }

    /** Pulls the charge start earlier — "progress" the cycle by {@code ticks}, if charging. */
    public void rewind(long ticks) {
        if (stage() == OrbitalHeartBlock.Stage.CHARGING) {
            // Lowering the start makes the cycle look further along: a start of 1000 rewound by
            // 200 becomes 800, as if charging had begun 200 ticks sooner.
            this.chargeStart -= ticks;
            sync();
        }
    }

    /** Remembers {@code station} with no charge running. */
    public void link(String station) {
        this.station = station;
        this.chargeStart = 0;
        this.fired = false;
        sync();
    }

    /** Drops any running charge. */
    public void settle() {
        this.chargeStart = 0;
        this.fired = false;
        sync();
    }

    private void sync() {
        setChanged();
        // With no level yet there is nothing to notify, but setChanged above still runs.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.storeNullable("owner", UUIDUtil.CODEC, owner);
        out.putString("owner_name", ownerName);
        Map<String, Integer> map = new LinkedHashMap<>();
        given.forEach((item, n) -> map.put(BuiltInRegistries.ITEM.getKey(item).toString(), n));
        out.store("given", GIVEN, map);
        out.putLong("charge_start", chargeStart);
        out.putBoolean("fired", fired);
        out.putString("station", station);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        owner = in.read("owner", UUIDUtil.CODEC).orElse(null);
        ownerName = in.getStringOr("owner_name", "");
        // Cleared first so loading replaces the current tallies instead of merging into them.
        given.clear();
        in.read("given", GIVEN).ifPresent(map -> map.forEach((key, n) -> {
            // Ids that resolve to nothing become AIR and are skipped, as are zero or negative
            // counts.
            Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(key)).orElse(Items.AIR);
            if (item != Items.AIR && n > 0) given.put(item, n);
        }));
        chargeStart = in.getLongOr("charge_start", 0);
        fired = in.getBooleanOr("fired", false);
        station = in.getStringOr("station", "");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the name, charge start and station reach clients; the owner UUID, fired flag and
        // tallies stay on the server.
        CompoundTag tag = new CompoundTag();
        tag.putString("owner_name", ownerName);
        tag.putLong("charge_start", chargeStart);
        tag.putString("station", station);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops happen only on the server, so items are spawned once.
        if (level == null || level.isClientSide()) {
            super.preRemoveSideEffects(pos, state);
            return;
        }
        // drop everything that was given, in stacks no larger than the item allows
        given.forEach((item, n) -> {
            while (n > 0) {
                // Splits each count by the item's default max stack size: 100 of a 64-stack item
                // drops as 64 and then 36.
                int batch = Math.min(n, item.getDefaultMaxStackSize());
                Block.popResource(level, pos, new ItemStack(item, batch));
                n -= batch;
            }
        });
        // Cleared after dropping so a later save or a repeated call finds nothing left to drop.
        given.clear();
        EmitterWork.removed(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }
}
