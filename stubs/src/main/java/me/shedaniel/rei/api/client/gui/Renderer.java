// Stand-in for the host type me.shedaniel.rei.api.client.gui.Renderer (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.gui;

public class Renderer {
}
