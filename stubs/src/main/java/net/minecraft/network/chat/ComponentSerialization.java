// Stand-in for the host type net.minecraft.network.chat.ComponentSerialization (skeleton; members come from the callers).
package net.minecraft.network.chat;

public class ComponentSerialization {
}
