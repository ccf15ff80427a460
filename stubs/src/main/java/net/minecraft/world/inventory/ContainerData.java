// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: a few ints a menu keeps in step.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
