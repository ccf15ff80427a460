package me.welbevik.unbound.space;

/**
 * one ship form: mechanically the whole airframe. A form belongs to a road and flies by that
 * road's logic.
 */
public record ShipForm(
        /** data id */
        String id,
        /** the road the form belongs to */
        String road,
        /** role key */
        String role,
        /** the item id */
        String item,
        /** hitbox */
        float width, float height,
        /** where the pilot sits relative to the body center */
        float seatUp, float seatForward,
        float camera,
        /** seat count */
        int seats,
        Flight atmosphere, Flight space,
        int hull,
        /** main tank */
        int tank,
        int hold,
        int jump,
        int scanner,
        /** module slots */
        int slots,
        /** engine flame colour, RGB without alpha */
        int engine,
        /** exhaust nozzle points in the form's model space */
        java.util.List<net.minecraft.world.phys.Vec3> nozzles,
        Extras extras
) {
    /** ability that lets a form fly every road */
    public static final String ALL_ROADS = "all_roads";
    public static final String LIGHT_TANK = "light_tank";

    /** one flight model of a form */
    public record Flight(float cruise, float boost, float accel, float turn, float lift, float strafe) {
        /** blocks per tick */
        public double cruisePerTick() { return cruise / 20.0; }
        /**
         * Minecraft runs 20 ticks per second: boost 45 gives 2.25 blocks per tick, and cruise 30
         * gives 1.5.
         */
        public double boostPerTick() { return boost / 20.0; }
        /** turn per tick */
        public float turnPerTick() { return turn / 20; }
    }

    /** an item and how many */
    public record Cost(String item, int count) {
    }

    /** the rest of the form's data */
    public record Extras(
            int weapons, String fuel, java.util.List<net.minecraft.world.phys.Vec3> lights,
            net.minecraft.world.phys.Vec3 beam, java.util.Set<String> abilities, int build, int accent,
            java.util.List<Cost> nodes,
            int shipClass,
            float jumpCost, float boostCost,
            int beamRange, int beamPower, float beamRate,
            float processor
    ) {
    }

    public Flight flight(final boolean inSpace) {
        // Callers choose the model; the form does not know where it is.
        return inSpace ? space : atmosphere;
    }

    public boolean has(final String ability) {
        return extras.abilities().contains(ability);
    }

    /** true on the form's own road, or on any road with the all_roads ability */
    public boolean flies(final String road) {
        // Road ids compare exactly and case-sensitively.
        return this.road.equals(road) || has(ALL_ROADS);
    }

    public int weapons() {
        return extras.weapons();
    }

    public me.welbevik.unbound.rocket.Fuel fuel() {
        return me.welbevik.unbound.rocket.Fuel.byId(extras.fuel());
    }

    public int shipClass() {
        // ShipCatalog always builds Extras with shipClass 0, so loaded forms return 0 here.
        return extras.shipClass();
    }
}
