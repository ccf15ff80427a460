/*
 * Keeps per-player cosmetic items as Fabric attachments, one shown pack stack and one list of
 * shown suit stacks, each synced to all clients through its stream codec. The setters clear an
 * attachment instead of storing empty values, so the getters fall back to ItemStack.EMPTY.
 */
package me.welbevik.unbound.fabric.platform;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.platform.Looks;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Shown cosmetic slots; Fabric's attachment sync carries them to every client. */
public final class FabricLooks implements Looks {
    /**
     * Optional stacks let empty entries inside the list survive encoding; ByteBufCodecs.list(4)
     * caps the list length at four.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> SUIT_CODEC =
        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(4));

    private static final AttachmentType<ItemStack> PACK = AttachmentRegistry.create(
        ModCommon.id("shown_pack"),
        type -> type.syncWith(ItemStack.OPTIONAL_STREAM_CODEC, AttachmentSyncPredicate.all())
    );
    private static final AttachmentType<List<ItemStack>> SUIT_SHOWN = AttachmentRegistry.create(
        ModCommon.id("shown_suit"),
        type -> type.syncWith(SUIT_CODEC, AttachmentSyncPredicate.all())
    );

    @Override
    public ItemStack pack(final Player player) {
        return player.getAttachedOrElse(PACK, ItemStack.EMPTY);
    }

    @Override
    public void showPack(final Player player, final ItemStack stack) {
        // An empty stack removes the attachment; otherwise a copy is stored, so later changes to
        // the caller's stack do not alter what is shown.
        player.setAttached(PACK, stack.isEmpty() ? null : stack.copy());
    }

    @Override
    public ItemStack suit(final Player player, final int slot) {
        final List<ItemStack> seen = player.getAttached(SUIT_SHOWN);
        // No attachment or an out-of-range slot reads as empty.
        return seen == null || slot < 0 || slot >= seen.size() ? ItemStack.EMPTY : seen.get(slot);
    }

    @Override
    public void showSuit(final Player player, final List<ItemStack> seen) {
        // A list holding only empty stacks removes the attachment; List.copyOf copies the list but
        // not the stacks in it, and rejects null elements.
        player.setAttached(SUIT_SHOWN, seen.stream().allMatch(ItemStack::isEmpty) ? null : List.copyOf(seen));
    }
}
