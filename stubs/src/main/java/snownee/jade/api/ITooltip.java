// Stand-in for the host type snownee.jade.api.ITooltip (skeleton; members come from the callers).
package snownee.jade.api;

public class ITooltip {
}
