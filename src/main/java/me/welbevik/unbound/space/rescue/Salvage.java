package me.welbevik.unbound.space.rescue;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** What a wreck must be able to say about itself to be salvaged. */
public interface Salvage {

    /** The hull itself. */
    Entity salvageEntity();

    /** The name shown for it. */
    Component salvageName();

    /**
     * Every member without a default must be given by each wreck.
     */
    int salvageSlots();

    float salvageReach();

    int salvageColour();

    /** Its owner, or null if it has none. */
    @Nullable UUID salvageOwner();

    /** The owner's name. */
    String salvageOwnerName();

    boolean salvageAdrift();

    /** The crew aboard, resolved on the given server. */
    List<ServerPlayer> salvageCrew(MinecraftServer server);

    /** Null when this wreck may be salvaged by the player, or why not. */
    @Nullable Component salvageRefusal(ServerPlayer player, boolean tow);

    ItemStack salvageIcon();

    /** The saved wreck, as NBT. */
    CompoundTag salvagePack();

    /** Called after the hull is spawned back into the world. Default: nothing. */
    default void salvageUnpacked(ServerLevel level, @Nullable ServerPlayer rider) { }

    void salvageHaul(Vec3 position, float yaw, Vec3 velocity);

    /** Called while the hull is towed. Default: nothing. */
    default void salvageTowed(boolean towed) { }
}
