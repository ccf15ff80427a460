// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser: something that opens containers.
package net.minecraft.world.entity;

public interface ContainerUser {
}
