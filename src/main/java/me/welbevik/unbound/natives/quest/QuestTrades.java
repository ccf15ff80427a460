package me.welbevik.unbound.natives.quest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Adds quest rewards to a native's trades while a player trades with it: personal offers from
 * {@link QuestReward.Goods} and price discounts from {@link Quests#discount}. Both are removed
 * again when trading stops, and never saved with the native's own offers.
 */
public final class QuestTrades {

    /** The natives currently trading, and which of their offers are personal, by goods key. */
    private static final Map<NativeCreature, Map<MerchantOffer, String>> PERSONAL = Collections.synchronizedMap(new WeakHashMap<>());

    private QuestTrades() {
    }

    /** Adds the personal offers and the discount earned by {@code player} to {@code creature}'s trades. */
    public static void start(NativeCreature creature, ServerPlayer player) {
        // Undoes any earlier session first, so calling start twice does not add the personal
        // offers or the discount twice.
        stop(creature);

        MerchantOffers window = creature.getOffers();
        Progress progress = ProgressManager.of(player);
        String species = creature.species().id();
        String profession = creature.job();
        long day = Quests.day(player.level());
        // Keyed by identity, so every added offer object is tracked on its own, even when two
        // offers look alike.
        Map<MerchantOffer, String> personal = new IdentityHashMap<>();

        for (Quest quest : QuestBook.of(species)) {
            for (int index = 0; index < quest.rewards().size(); index++) {
                String key = Quests.goodsKey(quest, index);
                // Only Goods rewards for this native's job, and only if the player has unlocked
                // their goods key.
                if (!(quest.rewards().get(index) instanceof QuestReward.Goods goods) || !goods.job().equals(profession) || !progress.has(key))
                    continue;
                // Today's purchases count as the offer's uses, so the daily limit carries over
                // from one trading session to the next.
                MerchantOffer offer = offer(goods.offer(), Quests.log(player).bought(key, day));
                window.add(offer);
                personal.put(offer, key);
            }
        }
        // Natives without personal offers get no entry. The map holds natives weakly, so one that
        // never reaches stop is not kept alive.
        if (!personal.isEmpty())
            PERSONAL.put(creature, personal);

        // The discount applies to every offer in the window, personal ones included.
        int discount = Quests.discount(progress, species, profession);
        if (discount > 0)
            for (MerchantOffer offer : window) {
                // Percent of the first cost, rounded: 15 at 20% takes 3 off, while 2 at 20% rounds
                // 0.4 to 0 and stays full price.
                int off = Math.round(offer.getBaseCostA().getCount() * discount / 100.0F);
                if (off > 0)
                    offer.addToSpecialPriceDiff(-off);
            }
    }

    /** Removes the personal offers and resets all special prices. */
    public static void stop(NativeCreature creature) {
        // Offers are only changed on the server side.
        if (creature.level().isClientSide())
            return;

        Map<MerchantOffer, String> personal = PERSONAL.remove(creature);
        MerchantOffers window = creature.getOffers();
        if (personal != null)
            window.removeIf(personal::containsKey); // identity lookup
        // This also clears any special price difference set elsewhere, not only the discount.
        for (MerchantOffer offer : window)
            offer.resetSpecialPriceDiff();
    }

    /** Counts a purchase of a personal offer in the trading player's quest log. */
    public static void traded(NativeCreature creature, MerchantOffer offer) {
        Map<MerchantOffer, String> personal = PERSONAL.get(creature);
        String key = personal == null ? null : personal.get(offer);
        // Only purchases of personal offers are counted, and only for a server-side trading
        // player.
        if (key != null && creature.getTradingPlayer() instanceof ServerPlayer player)
            Quests.log(player).buy(key, Quests.day(player.level()));
    }

    /** The offers to be saved: copies without personal offers and without special prices. */
    public static MerchantOffers saved(NativeCreature creature, MerchantOffers window) {
        // The live offers keep their discount; only the copies are reset.
        Map<MerchantOffer, String> personal = PERSONAL.get(creature);
        MerchantOffers house = new MerchantOffers();
        for (MerchantOffer offer : window) {
            if (personal != null && personal.containsKey(offer))
                continue;
            MerchantOffer copy = offer.copy();
            copy.resetSpecialPriceDiff();
            house.add(copy);
        }
        return house;
    }

    private static MerchantOffer offer(QuestReward.Offer offer, int bought) {
        Optional<ItemCost> extra = offer.extra() == null ? Optional.empty()
                : Optional.of(new ItemCost(BuiltInRegistries.ITEM.getValue(offer.extra()), offer.extraCount()));
        // Used count starts at today's purchases, capped at the maximum: 5 bought of 3 uses opens
        // with 3 used, which is out of stock.
        return new MerchantOffer(
                new ItemCost(BuiltInRegistries.ITEM.getValue(offer.wants()), offer.wantsCount()),
                extra,
                new ItemStack(BuiltInRegistries.ITEM.getValue(offer.gives()), offer.givesCount()),
                Math.min(bought, offer.uses()),
                offer.uses(),
                offer.xp(),
                offer.multiplier());
    }
}
