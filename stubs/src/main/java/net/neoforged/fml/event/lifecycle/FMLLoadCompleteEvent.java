// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent: the last lifecycle event, once every mod has loaded.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
