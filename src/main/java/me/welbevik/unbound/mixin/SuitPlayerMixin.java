/*
 * Gives every player a separate four-slot suit inventory beside the vanilla equipment, and exposes
 * it through the SuitWearer interface. The stored stacks live in the list held here. What the suit
 * looks like is read and set through Services.LOOKS instead. The slots are written to and read
 * from the player's save data under their own key. Dropping them on death and every other suit
 * rule are left to SuitLayer.
 */
package me.welbevik.unbound.mixin;

import java.util.List;

import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.life.SuitWearer;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class SuitPlayerMixin implements SuitWearer {

    @Unique
    private static final String UNBOUND$SAVE_KEY = "unbound:suit";

    /**
     * There are exactly four slots, each starting as ItemStack.EMPTY. The getter hands out this
     * live list, so callers change the stored suit directly.
     */
    @Unique
    private final NonNullList<ItemStack> unbound$suit = NonNullList.withSize(4, ItemStack.EMPTY);

    @Override
    public NonNullList<ItemStack> unbound$suit() {
        return this.unbound$suit;
    }

    @Override
    public ItemStack unbound$shown(int slot) {
        return Services.LOOKS.suit((Player) (Object) this, slot);
    }

    @Override
    public void unbound$show(List<ItemStack> looks) {
        Services.LOOKS.showSuit((Player) (Object) this, looks);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void unbound$saveSuit(ValueOutput output, CallbackInfo ci) {
        // Only non-empty slots are written, each with its index, so a gap such as an empty slot 1
        // comes back as empty after loading.
        ValueOutput.TypedOutputList<ItemStackWithSlot> list =
                output.list(UNBOUND$SAVE_KEY, ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < this.unbound$suit.size(); slot++) {
            if (!this.unbound$suit.get(slot).isEmpty()) {
                list.add(new ItemStackWithSlot(slot, this.unbound$suit.get(slot)));
            }
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void unbound$loadSuit(ValueInput input, CallbackInfo ci) {
        // Clearing first resets every slot to EMPTY, so a slot that is missing from the saved list
        // does not keep whatever was loaded before.
        this.unbound$suit.clear();
        for (ItemStackWithSlot entry : input.listOrEmpty(UNBOUND$SAVE_KEY, ItemStackWithSlot.CODEC)) {
            // This drops entries whose slot is outside 0 to 3. A saved entry for slot 5 is ignored
            // instead of throwing.
            if (entry.isValidInContainer(this.unbound$suit.size())) {
                this.unbound$suit.set(entry.slot(), entry.stack());
            }
        }
    }

    /**
     * This runs after vanilla has dropped its own equipment, so the suit is dropped in the same
     * pass.
     */
    @Inject(method = "dropEquipment", at = @At("TAIL"))
    private void unbound$dropSuit(ServerLevel level, CallbackInfo ci) {
        SuitLayer.drop((Player) (Object) this, level);
    }
}
