// Stand-in for the host type net.minecraft.client.input.KeyEvent (skeleton; members come from the callers).
package net.minecraft.client.input;

public class KeyEvent {
}
