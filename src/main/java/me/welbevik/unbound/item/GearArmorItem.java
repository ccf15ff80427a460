/*
 * GeckoLib-animated armor piece belonging to a catalog armor set. Its tooltip counts how many of
 * the client's local player's four armor slots hold a GearArmorItem with the same set id, then
 * compares that count with the set's piece count. The role and flaw texts follow the count line.
 * The render provider builds one GearArmorRenderer for the set id on first request. An idle
 * controller is registered only when the set names an idle animation.
 */
package me.welbevik.unbound.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.render.GearArmorRenderer;
import me.welbevik.unbound.gear.GearCatalog;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.model.Motion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/** One piece of an armor set; the tooltip shows how many pieces of the set the local player wears. */
public final class GearArmorItem extends Item implements GeoItem {

    /**
     * Per-item GeckoLib cache, created once and handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final GearCatalog.ArmorSet set;
    private final GearCatalog.Piece piece;

    public GearArmorItem(GearCatalog.ArmorSet set, GearCatalog.Piece piece, Properties properties) {
        super(properties);
        this.set = set;
        this.piece = piece;
    }

    public GearCatalog.ArmorSet set() {
        return this.set;
    }

    public GearCatalog.Piece piece() {
        return this.piece;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Reads the client's local player, so the count reflects whoever is viewing; with no
        // player the count is 0.
        int worn = worn(ModCommon.client().localPlayer());
        // For a set with four pieces, wearing all four turns the line gold, while three leaves it
        // gray with arguments 3 and 4.
        boolean whole = worn >= this.set.pieces().size();
        tooltip.accept(GearTooltip.label("set", Component.translatable(
                GearTooltip.key("set." + this.set.id())), worn, this.set.pieces().size())
                .withStyle(whole ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        // GearTooltip.text adds nothing for a missing key, so sets lacking role or flaw entries
        // show only the count line.
        GearTooltip.text(GearTooltip.key("set." + this.set.id() + ".role"), Params.EMPTY, tooltip,
                ChatFormatting.BLUE);
        GearTooltip.text(GearTooltip.key("set." + this.set.id() + ".flaw"), Params.EMPTY,
                tooltip, ChatFormatting.RED);
    }

    private int worn(@Nullable Player player) {
        if (player == null) {
            return 0;
        }
        int worn = 0;
        // Only the four armor slots are checked, so items held in the hands never count and the
        // total is at most 4.
        for (EquipmentSlot armorSlot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack armor = player.getItemBySlot(armorSlot);
            // Matches by set id, not by piece or object identity, so any item of the same set
            // counts.
            if (armor.getItem() instanceof GearArmorItem piece && piece.set.id().equals(this.set.id())) {
                worn++;
            }
        }
        return worn;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private @Nullable GearArmorRenderer renderer;

            @Override
            public GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
                // Built on first request and reused for every later stack and slot served by this
                // provider.
                if (this.renderer == null) {
                    this.renderer = new GearArmorRenderer(set.id());
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Without an idle animation no controller is added at all.
        if (this.set.idle() == null) {
            return;
        }
        RawAnimation body = RawAnimation.begin().thenLoop(this.set.idle());
        // Controller "idle" has a 0-tick transition and loops the set's idle animation through
        // Motion.start.
        controllers.add(new AnimationController("idle", 0, test -> Motion.start(test, body)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
