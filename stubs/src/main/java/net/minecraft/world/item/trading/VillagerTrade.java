// Stand-in for Minecraft's net.minecraft.world.item.trading.VillagerTrade: a data-driven trade that makes an offer.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.level.storage.loot.LootContext;
import org.jspecify.annotations.Nullable;

/**
 * Here getOffer ignores the loot context and always builds a fresh, unused offer from the fixed
 * costs.
 */
public record VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemCost gives, int maxUses, int xp,
        float reputationDiscount) {
    public @Nullable MerchantOffer getOffer(LootContext context) {
        return new MerchantOffer(wants, additionalWants, gives.itemStack(), 0, maxUses, xp, reputationDiscount);
    }
}
