// Stand-in for the host type net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (skeleton; members come from the callers).
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
