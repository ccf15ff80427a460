// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one client option holding its current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
