// Stand-in for the host type net.minecraft.network.chat.Component (skeleton; members come from the callers).
package net.minecraft.network.chat;

public class Component {
}
