// Stand-in for the host type net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (skeleton; members come from the callers).
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
