package me.welbevik.unbound.mc.item;

/** Placement info stand-in; its only instance can never be placed. */
public final class PlacementInfo {

    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo();

    private PlacementInfo() {}

    public boolean isImpossibleToPlace() {
        // Always true, so the shared instance marks every recipe using it as impossible to place.
        return true;
    }
}
