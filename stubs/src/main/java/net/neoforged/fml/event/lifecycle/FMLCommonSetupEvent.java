// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: common setup, after registration.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
