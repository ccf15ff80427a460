// Stand-in for the host type net.neoforged.neoforge.transfer.energy.EmptyEnergyHandler (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.energy;

public class EmptyEnergyHandler {
}
