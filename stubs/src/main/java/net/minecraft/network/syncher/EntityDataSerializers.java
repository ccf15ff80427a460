// Stand-in for the host type net.minecraft.network.syncher.EntityDataSerializers (skeleton; members come from the callers).
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
