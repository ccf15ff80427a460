// Stand-in for the host type net.neoforged.neoforge.transfer.item.VanillaContainerWrapper (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.item;

public class VanillaContainerWrapper {
}
