// Stand-in for REI's me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult: whether a drop was taken.
package me.shedaniel.rei.api.client.gui.drag;

public enum DraggedAcceptorResult {
    PASS,
    ACCEPTED
}
