// Stand-in for the host type dev.architectury.event.events.client.ClientGuiEvent (skeleton; members come from the callers).
package dev.architectury.event.events.client;

public class ClientGuiEvent {
}
