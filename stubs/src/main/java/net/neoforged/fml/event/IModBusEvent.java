// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: marks events the loader posts on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
