// Stand-in for the host type net.minecraft.world.item.trading.MerchantOffers (skeleton; members come from the callers).
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
