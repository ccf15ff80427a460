// Stand-in for the host type net.minecraft.world.item.trading.MerchantOffer (skeleton; members come from the callers).
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
