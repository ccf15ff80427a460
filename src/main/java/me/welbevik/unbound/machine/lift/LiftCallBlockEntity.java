package me.welbevik.unbound.machine.lift;

import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A lift call post: registers itself with the level's {@link Lifts} as a post, which the drive below
 * collects as a floor, and keeps the floor's name, taken from the custom name of the item it was
 * placed from.
 */
public class LiftCallBlockEntity extends BlockEntity {

    private @Nullable Component name;
    /**
     * The post registry lives only in memory, so a post joins again after every load; the flag stops
     * it joining twice while it stays loaded.
     */
    private boolean joined;

    public LiftCallBlockEntity(BlockPos pos, BlockState state) {
        super(ModComfort.LIFT_CALL_ENTITY.get(), pos, state);
    }

    /** The floor's name, or null when the drive should number it instead. */
    public @Nullable Component name() {
        return name;
    }

    public void serverTick() {
        if (!joined && level instanceof ServerLevel server) {
            joined = true;
            // Joining bumps the registry version, so the drives survey their floors again.
            Lifts.of(server).join(worldPosition, false);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) {
            Lifts.of(server).leave(worldPosition, false);
        }
        joined = false;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        joined = false;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("name", ComponentSerialization.CODEC, name);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        name = input.read("name", ComponentSerialization.CODEC).orElse(null);
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Takes the custom name of the item the post was placed from.
        name = components.get(DataComponents.CUSTOM_NAME);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Carries the name back onto the item when the post is broken.
        builder.set(DataComponents.CUSTOM_NAME, name);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The name travels as the custom-name component, so it is not kept twice.
        output.discard("name");
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Clients receive the name, which the probe shows.
        return saveCustomOnly(provider);
    }
}
