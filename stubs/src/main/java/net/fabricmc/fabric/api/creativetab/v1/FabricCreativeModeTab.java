// Stand-in for the host type net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab (skeleton; members come from the callers).
package net.fabricmc.fabric.api.creativetab.v1;

public class FabricCreativeModeTab {
}
