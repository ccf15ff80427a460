// Stand-in for the host type snownee.jade.api.ui.TooltipRect (skeleton; members come from the callers).
package snownee.jade.api.ui;

public class TooltipRect {
}
