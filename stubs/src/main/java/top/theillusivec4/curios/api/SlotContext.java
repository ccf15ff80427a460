// Stand-in for the host type top.theillusivec4.curios.api.SlotContext (skeleton; members come from the callers).
package top.theillusivec4.curios.api;

public class SlotContext {
}
