// Stand-in for Jade's snownee.jade.api.ui.IBoxElement: the tooltip's box; draws nothing.
package snownee.jade.api.ui;

public interface IBoxElement {
}
