// Stand-in for the host type net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents (skeleton; members come from the callers).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientLifecycleEvents {
}
