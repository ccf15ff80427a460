// Stand-in for the host type net.minecraft.client.model.HierarchicalModel (skeleton; members come from the callers).
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
