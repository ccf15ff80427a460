/*
 * Stores the pack and suit items a player shows as two data attachments on the player, registered
 * under the mod's namespace and synced to clients through stream codecs. Getters fall back to an
 * empty stack when no data is set.
 */
package me.welbevik.unbound.neoforge.platform;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.platform.Looks;

import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

// The shown pack and suit stacks, kept as player attachments that sync to clients.
public final class NeoForgeLooks implements Looks {

    /**
     * Caps the synced list at four entries.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> SUIT_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(4));

    private static final AttachmentType<ItemStack> PACK = AttachmentType.builder(() -> ItemStack.EMPTY)
            .sync(ItemStack.OPTIONAL_STREAM_CODEC).build();

    private static final AttachmentType<List<ItemStack>> SUIT_SHOWN = AttachmentType.<List<ItemStack>>builder(List::of)
            .sync(SUIT_CODEC).build();

    public static void register() {
        Registry.register(NeoForgeRegistries.ATTACHMENT_TYPES, ModCommon.id("shown_pack"), PACK);
        Registry.register(NeoForgeRegistries.ATTACHMENT_TYPES, ModCommon.id("shown_suit"), SUIT_SHOWN);
    }

    @Override
    public ItemStack pack(final Player player) {
        // getExistingDataOrNull reads without creating the default attachment.
        return player.getExistingDataOrNull(PACK) instanceof final ItemStack stack
                ? stack
                : ItemStack.EMPTY;
    }

    @Override
    public void showPack(final Player player, final ItemStack shown) {
        // Empty input is stored as ItemStack.EMPTY; any other stack is copied, so later changes to
        // the caller's stack are not shown.
        player.setData(PACK, shown.isEmpty() ? ItemStack.EMPTY : shown.copy());
    }

    @Override
    public ItemStack suit(final Player player, final int slot) {
        final List<ItemStack> shown = player.getExistingDataOrNull(SUIT_SHOWN);

        return shown != null && slot >= 0 && slot < shown.size()
            ? shown.get(slot)
            : ItemStack.EMPTY;
    }

    @Override
    public void showSuit(final Player player, final List<ItemStack> shown) {
        // List.copyOf copies the list but shares the stacks themselves, unlike showPack, and it
        // rejects null entries.
        player.setData(SUIT_SHOWN, List.copyOf(shown));
    }
}
