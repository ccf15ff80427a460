// Stand-in for the host type team.reborn.energy.api.EnergyStorage (skeleton; members come from the callers).
package team.reborn.energy.api;

public interface EnergyStorage {
}
