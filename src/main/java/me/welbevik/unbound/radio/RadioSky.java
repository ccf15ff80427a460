package me.welbevik.unbound.radio;

/**
 * Sky geometry for the radio telescope: galactic to equatorial conversion, sidereal
 * rotation per site, and pointing in altitude and azimuth.
 */
public final class RadioSky {
    private RadioSky() {}

    /** One sidereal day, in ticks. */
    public static final double SIDEREAL = 23934.470989761092;
    /** Lowest altitude, in degrees, that counts as reachable. */
    public static final double FLOOR = 12.0;
    public static final double SLEW = 1.0;
    /** Beam radius, in degrees. */
    public static final double BEAM = 5.0;

    /** Where the dish is. ORBIT has no horizon and sees the whole sky. */
    public enum Site {
        /**
         * Latitude is in degrees. Phase is the fraction of a sidereal turn added to the sky angle.
         */
        EARTH(40.0, 0.0),
        MOON(-30.0, 0.31),
        ORBIT(0.0, 0.0);

        private final double latitude;
        private final double phase;

        Site(double latitude, double phase) {
            this.latitude = latitude;
            this.phase = phase;
        }

        public double latitude() { return latitude; }

        public boolean wholeSky() { return this == ORBIT; }
    }

    /** Rotation from galactic to equatorial unit vectors. */
    private static final double[][] TO_EQUATORIAL = {
        {-0.0548755604, 0.4941094279, -0.8676661490},
        {-0.8734370902, -0.4448296300, -0.1980763734},
        {-0.4838350155, 0.7469822445, 0.4559837762}};

    /** Galactic (l, b) in degrees, to equatorial (RA, Dec) in radians. */
    public static double[] equatorial(double l, double b) {
        double lr = Math.toRadians(l);
        double br = Math.toRadians(b);
        double cb = Math.cos(br);
        double x = cb * Math.cos(lr);
        double y = cb * Math.sin(lr);
        double z = Math.sin(br);
        double ex = TO_EQUATORIAL[0][0] * x + TO_EQUATORIAL[0][1] * y + TO_EQUATORIAL[0][2] * z;
        double ey = TO_EQUATORIAL[1][0] * x + TO_EQUATORIAL[1][1] * y + TO_EQUATORIAL[1][2] * z;
        double ez = TO_EQUATORIAL[2][0] * x + TO_EQUATORIAL[2][1] * y + TO_EQUATORIAL[2][2] * z;
        double ra = Math.atan2(ey, ex);
        // RA is moved into 0..2π. Dec is clamped because rounding in the matrix can push ez just
        // past ±1, and asin would then give NaN.
        return new double[]{ra < 0 ? ra + Math.PI * 2 : ra, Math.asin(Math.max(-1, Math.min(1, ez)))};
    }

    /** Altitude and azimuth in degrees; azimuth runs clockwise from north. */
    public record Aim(double altitude, double azimuth) {}

    public static Aim aim(Site site, double l, double b, double time) {
        // For a whole-sky site, l = 0 and b = 0 give altitude 90, and the altitude never drops
        // below FLOOR. wrap(l) + 180 keeps the azimuth in 0..360.
        if (site.wholeSky()) {
            // no horizon to measure from, so the aim is derived from the galactic position alone
            return new Aim(Math.max(FLOOR, 90 - Math.abs(b) * 0.6 - Math.abs(wrap(l)) * 0.25),
                wrap(l) + 180);
        }
        double[] eq = equatorial(l, b);
        // The hour angle is in radians.
        double ha = sidereal(site, time) - eq[0]; // hour angle
        double lat = Math.toRadians(site.latitude());
        double alt = Math.asin(Math.max(-1, Math.min(1,
            Math.sin(lat) * Math.sin(eq[1]) + Math.cos(lat) * Math.cos(eq[1]) * Math.cos(ha))));
        double az = Math.atan2(-Math.cos(eq[1]) * Math.sin(ha),
            Math.sin(eq[1]) * Math.cos(lat) - Math.cos(eq[1]) * Math.cos(ha) * Math.sin(lat));
        // atan2 gives -180..180 degrees, and +360 then % 360 moves it into 0..360.
        return new Aim(Math.toDegrees(alt), (Math.toDegrees(az) + 360) % 360);
    }

    /** Altitude in degrees; whole-sky sites always read 90. */
    public static double altitude(Site site, double l, double b, double time) {
        return site.wholeSky() ? 90 : aim(site, l, b, time).altitude();
    }

    public static boolean reachable(Site site, double l, double b, double time) {
        return altitude(site, l, b, time) >= FLOOR;
    }

    /** Sidereal angle at this site, in radians. */
    public static double sidereal(Site site, double time) {
        double a = time / SIDEREAL + site.phase;
        // Only the fractional turn is kept, and floor makes negative times also land in 0..2π.
        return (a - Math.floor(a)) * Math.PI * 2;
    }

    /** Angular distance between two galactic positions, degrees. Both axes are in degrees. */
    public static double separation(double lA, double bA, double lB, double bB) {
        double a = Math.toRadians(bA), c = Math.toRadians(bB);
        double d = Math.toRadians(lA - lB);
        // Clamped so that rounding near 0° or 180° apart cannot push acos into NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
            Math.sin(a) * Math.sin(c) + Math.cos(a) * Math.cos(c) * Math.cos(d)))));
    }

    public static double wrap(double deg) {
        double d = deg % 360;
        // Java % keeps the sign of deg, so d lies in (-360, 360). 270 gives -90, and -200 gives
        // 160.
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    /**
     * The first tick at or after {@code now - epoch} at which this right ascension crosses
     * the meridian as seen from Earth.
     */
    public static long transit(double targetRa, long now, long epoch) {
        double a = targetRa / (Math.PI * 2) - Site.EARTH.phase;
        // Counts whole sidereal turns up to now - epoch, then takes the next one.
        double base = Math.floor((now - epoch) / SIDEREAL - a) + 1;
        long tick = Math.round((base + a) * SIDEREAL);
        // Rounding can land the tick just before now - epoch, so it steps one more turn.
        if (tick + epoch < now) tick = Math.round((base + 1 + a) * SIDEREAL);
        return tick;
    }
}
