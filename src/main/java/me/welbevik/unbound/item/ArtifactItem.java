/*
 * Item backed by a catalog artifact record. Its perk list is searched for one whose kind is
 * "seek". With such a perk, right-click on the server tunes a compass from the perk's params
 * through WowCompass.tune, and inventory ticks periodically call WowCompass.expire on the stack.
 * The tooltip shows the slot label, the effect text filled from perks and bonuses, and a red
 * notice when the artifact slot service reports itself absent.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.WowCompass;
import me.welbevik.unbound.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An artifact defined by catalog data; a "seek" perk makes right-click tune a compass. */
public class ArtifactItem extends Item {

    /**
     * Catalog record read by every method here: perks drive use and ticking, while the slot, id
     * and bonuses drive the tooltip.
     */
    private final GearCatalog.Artifact spec;

    public ArtifactItem(GearCatalog.Artifact spec, Properties properties) {
        super(properties);
        this.spec = spec;
    }

    public GearCatalog.Artifact spec() {
        return this.spec;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        GearCatalog.Perk seek = seek();
        // Without a seek perk the artifact behaves like a plain item on use.
        if (seek == null) {
            return super.use(level, player, hand);
        }
        // Tuning happens only for a server player, with the result coming from WowCompass.tune;
        // any other side just reports SUCCESS.
        if (player instanceof ServerPlayer server) {
            return WowCompass.tune(server, player.getItemInHand(hand), seek.params());
        }
        return InteractionResult.SUCCESS;
    }

    /** Once a second, lets the compass of a seeking artifact expire. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // The gate uses the holding entity's tickCount, so it fires on ticks 20, 40, 60 and so on
        // of that entity. seek() is rescanned on each of those ticks.
        if (entity.tickCount % 20 == 0 && seek() != null) {
            WowCompass.expire(stack, level);
        }
    }

    /**
     * Returns the first perk whose kind is exactly "seek"; later seek perks are ignored, and null
     * means the artifact has no seek behaviour.
     */
    private GearCatalog.@Nullable Perk seek() {
        for (GearCatalog.Perk perk : this.spec.perks()) {
            if (perk.kind().equals("seek")) {
                return perk;
            }
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(GearTooltip.label("slot." + this.spec.slot()).withStyle(ChatFormatting.BLUE));
        GearTooltip.text(GearTooltip.key(this.spec.id() + ".effect"),
                GearTooltip.params(this.spec.perks(), this.spec.bonuses()), tooltip, ChatFormatting.GRAY);
        // When the slot service is missing, the "needs_trinkets" entry is added with %s replaced
        // by that service's name; a missing lang key adds nothing.
        if (!Services.ARTIFACTS.present()) {
            GearTooltip.slotModText(GearTooltip.key("needs_trinkets"), tooltip, ChatFormatting.RED);
        }
    }
}
