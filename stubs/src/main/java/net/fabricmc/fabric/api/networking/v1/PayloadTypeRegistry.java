// Stand-in for the host type net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry (skeleton; members come from the callers).
package net.fabricmc.fabric.api.networking.v1;

public class PayloadTypeRegistry {
}
