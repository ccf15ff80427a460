// Stand-in for the host type net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (skeleton; members come from the callers).
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
