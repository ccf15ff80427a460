// Stand-in for the host type net.minecraft.client.model.HumanoidModel (skeleton; members come from the callers).
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
