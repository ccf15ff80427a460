package me.welbevik.unbound.mixin;

import me.welbevik.unbound.pack.PackWearer;
import me.welbevik.unbound.platform.Services;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every player a {@link PackWearer}, reading and showing the pack through the looks service.
 */
@Mixin(Player.class)
public abstract class PackPlayerMixin implements PackWearer {

    /**
     * This mixin holds no pack state. The looks service reads and shows the pack.
     */
    @Override
    public ItemStack unbound$pack() {
        return Services.LOOKS.pack((Player) (Object) this);
    }

    @Override
    public void unbound$showPack(ItemStack pack) {
        Services.LOOKS.showPack((Player) (Object) this, pack);
    }
}
