// Stand-in for the host type me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.gui.drag;

public class DraggedAcceptorResult {
}
