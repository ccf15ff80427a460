// Stand-in for the host type net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent (skeleton; members come from the callers).
package net.neoforged.neoforge.client.network.event;

public class RegisterClientPayloadHandlersEvent {
}
