// Stand-in for the host type net.neoforged.neoforge.network.registration.PayloadRegistrar (skeleton; members come from the callers).
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
