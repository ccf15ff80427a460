// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a data-driven set of trades and how many to offer.
package net.minecraft.world.item.trading;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

public record TradeSet(List<Holder<VillagerTrade>> trades, int amount, Optional<Identifier> randomSequence) {
    public int calculateNumberOfTrades(LootContext context) {
        return amount;
    }
}
