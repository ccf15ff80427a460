/*
 * Builds a creature's villager trade offers from a registered trade set. The set key comes from
 * the creature's species, its job and a drawer number. A villager-trade loot context is built at
 * the creature's position from the set's random sequence, and the set's trades are cut down at
 * random to its rolled count. Each surviving trade that yields a non-null offer is appended to the
 * given offers list.
 */
package me.welbevik.unbound.natives;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Evaluates a creature's trade sets against a villager-trade loot context and adds the resulting offers. */
final class NativeTrades {

    private NativeTrades() {}

    /** Draws a random subset of one trade set's trades, up to its trade count, and adds their offers. */
    static void add(ServerLevel world, NativeCreature creature, MerchantOffers offers, int drawer) {
        var key = creature.species().trades(creature.job(), drawer);
        var holder = world.registryAccess().lookupOrThrow(Registries.TRADE_SET).getOptional(key);
        // A key with no registered trade set is only logged at debug level and adds nothing, so
        // the offers list stays as it was.
        if (holder.isEmpty()) {
            ModCommon.LOGGER.debug("No trade set {}", key);
            return;
        }
        var set = holder.get();
        var params = new LootParams.Builder(world)
            .withParameter(LootContextParams.ORIGIN, creature.position())
            .withParameter(LootContextParams.THIS_ENTITY, creature)
            .withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, Unit.INSTANCE)
            .create(LootContextParamSets.VILLAGER_TRADE);
        // The context is seeded from the set's own random sequence, so the trade count and the
        // trades drawn below come from the same source.
        var context = new LootContext.Builder(params).create(set.randomSequence());

        List<Holder<VillagerTrade>> trades = new ArrayList<>();
        set.trades().forEach(trades::add);
        // The rolled count is capped at the number of trades. For example, 5 trades and a roll of
        // 3 leaves 3 indices after two random removals.
        var quantity = Math.min(set.calculateNumberOfTrades(context), trades.size());
        List<Integer> available = new ArrayList<>();
        for (int i = 0; i < trades.size(); i++) available.add(i);
        // Removing random indices until only the chosen quantity remain keeps the survivors in set
        // order, so offers are added in that order.
        while (available.size() > quantity) {
            available.remove(context.getRandom().nextInt(available.size()));
        }
        for (int index : available) {
            var offer = trades.get(index).value().getOffer(context);
            if (offer != null) offers.add(offer);
        }
    }
}
