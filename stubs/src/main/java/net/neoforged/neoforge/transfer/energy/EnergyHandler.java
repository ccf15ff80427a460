// Stand-in for the host type net.neoforged.neoforge.transfer.energy.EnergyHandler (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.energy;

public interface EnergyHandler {
}
