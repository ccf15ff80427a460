// Stand-in for the host type me.shedaniel.rei.api.client.view.ViewSearchBuilder (skeleton; members come from the callers).
package me.shedaniel.rei.api.client.view;

public class ViewSearchBuilder {
}
