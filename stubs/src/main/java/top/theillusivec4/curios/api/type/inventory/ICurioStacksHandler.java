// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: one curio slot type of a wearer.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;

    public ICurioStacksHandler(String identifier) {
        stacks = new IDynamicStackHandler(identifier, 1);
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }
}
