// Stand-in for the host type net.neoforged.neoforge.client.gui.IConfigScreenFactory (skeleton; members come from the callers).
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
