// Stand-in for the host type net.minecraft.client.model.Model (skeleton; members come from the callers).
package net.minecraft.client.model;

public class Model<T> {
}
