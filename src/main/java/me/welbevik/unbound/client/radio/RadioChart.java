/*
 * Provides sky-chart maths: forward and inverse projection between sky coordinates in degrees and
 * a unit-scaled ellipse, synthetic brightness, speck, hydrogen and rotation fields built from
 * analytic terms plus hashed value noise, and a banded false-colour palette. Longitudes pass
 * through RadioSky.wrap before use. The integer hash makes the noise repeatable, so the same point
 * always yields the same value.
 */
package me.welbevik.unbound.client.radio;

import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.radio.RadioSources;

import net.minecraft.util.Mth;

public final class RadioChart {
    private RadioChart() {
    }

    // Mollweide projection; the auxiliary angle is found by Newton iteration.
    public static float[] project(double l, double b) {
        var lon = Math.toRadians(RadioSky.wrap(l));
        var lat = Math.toRadians(b);
        var phi = lat;
        var target = Math.PI * Math.sin(lat);
        for (var i = 0; i < 6; i++) {
            var f = 2 * phi + Math.sin(2 * phi) - target;
            var d = 2 + 2 * Math.cos(2 * phi);
            // The derivative reaches zero at the poles (phi = ±90°), so the loop stops there
            // instead of dividing by zero.
            if (Math.abs(d) < 1.0E-6) break;
            phi -= f / d;
        }

        // Longitude is negated so it increases leftward. x spans -1 to 1 at the equator and y
        // spans -1 to 1, with north at negative y.
        var x = (float)(-lon / Math.PI * Math.cos(phi));
        var y = (float)-Math.sin(phi);
        return new float[] { x, y };
    }

    public static double[] unproject(double x, double y) {
        // Returns null outside the ellipse and at the poles, where cos is too small to divide by.
        if (y < -1 || y > 1) return null;

        var phi = Math.asin(-y);
        var cos = Math.cos(phi);
        if (cos < 1.0E-4 || Math.abs(x) > cos + 1.0E-4) return null;

        var lon = -x / cos * Math.PI;
        // The clamp keeps asin's argument inside ±1 against rounding.
        var lat = Math.asin(Mth.clamp((2 * phi + Math.sin(2 * phi)) / Math.PI, -1, 1));
        return new double[] { Math.toDegrees(lon), Math.toDegrees(lat) };
    }

    private static double hash(int x, int y, int salt) {
        // Mixes the three integers into one 64-bit value and keeps its low 24 bits, giving a
        // result in [0, 1).
        var state = (long)x * 0x9E3779B97F4A7C15L ^ (long)y * 0xC2B2AE3D27D4EB4FL ^ (long)salt * 0x165667B19E3779F9L;
        state ^= state >>> 29;
        state *= 0xBF58476D1CE4E5B9L;
        state ^= state >>> 32;
        return (state & 0xFFFFFF) / (double)0x1000000;
    }

    private static double mottle(double l, double b, double cell, int salt) {
        var x = (l + 180) / cell;
        var y = (b + 90) / cell;
        var x0 = (int)Math.floor(x);
        var y0 = (int)Math.floor(y);
        var fx = x - x0;
        var fy = y - y0;
        // Smoothstep easing of the fractions hides creases at cell borders.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // Column indexes wrap around 360 degrees, so the noise matches across the longitude seam;
        // e.g. a cell of 15 gives 24 columns.
        var wrap = (int)Math.round(360 / cell);
        var a = hash(Math.floorMod(x0, wrap), y0, salt);
        var b1 = hash(Math.floorMod(x0 + 1, wrap), y0, salt);
        var c = hash(Math.floorMod(x0, wrap), y0 + 1, salt);
        var d = hash(Math.floorMod(x0 + 1, wrap), y0 + 1, salt);
        return Mth.lerp(fy, Mth.lerp(fx, a, b1), Mth.lerp(fx, c, d));
    }

    public static float brightness(double l, double b) {
        var lon = RadioSky.wrap(l);
        var abs = Math.abs(lon);

        var warp = 1.5 * Math.sin(Math.toRadians(lon + 20));
        var thick = 4 + 9 * Math.exp(-(abs / 45) * (abs / 45));
        var disk = 0.26 + 0.44 * Math.exp(-Math.pow(abs / 75, 1.4));
        // Brightness decays away from a plane that bends up to 1.5 degrees with longitude, and
        // whose thickness is 13 degrees at longitude 0 and falls toward 4 far from it.
        var plane = disk * Math.exp(-Math.abs(b - warp) / thick);

        var zone = 0.16 * (0.4 + 0.6 * Math.exp(-abs / 110)) * Math.exp(-Math.abs(b) / 24);

        var bulge = 0.2 * Math.exp(-(lon * lon) / 196 - (b * b) / 49);

        var mw = 0.045 + plane + zone + bulge;

        var cen = RadioSky.separation(lon, b, -31, 17.5);
        // Adds a thin ring about 58 degrees from a fixed point. It applies only above latitude 6
        // and between longitudes -25 and 55, and fades in over the first 14 degrees of latitude.
        mw += b > 6 && lon > -25 && lon < 55
                ? 0.2 * Math.exp(-Math.pow((cen - 58) / 5.5, 2)) * Math.min(1, (b - 6) / 14)
                : 0;

        mw += 0.07 * mottle(lon, b, 15, 1);
        mw += 0.05 * mottle(lon, b, 6, 2) * Math.exp(-Math.abs(b) / 40);

        for (var source : RadioSources.LANDMARKS) {
            var d = RadioSky.separation(lon, b, source.l(), source.b());
            // Sources farther than three sizes away are skipped, where their Gaussian term is
            // already tiny.
            if (d >= source.size() * 3) continue;
            mw += source.glow() * 0.75 * Math.exp(-(d / source.size()) * (d / source.size()) * 1.6);
        }

        var m31 = RadioSky.separation(lon, b, -52.5, 24.5);
        mw += 0.3 * Math.exp(-(m31 / 4) * (m31 / 4));

        return (float)Mth.clamp(mw, 0, 1);
    }

    public static float speck(double l, double b) {
        var lon = RadioSky.wrap(l) + 180;
        var lat = b + 90;
        var x = (int)Math.floor(lon / 3);
        var y = (int)Math.floor(lat / 3);
        var star = hash(x, y, 9);
        // Only hash values above 0.985 light a 3-degree cell, at a brightness from 0.05 up to
        // about 0.185.
        return star > 0.985 ? (float)(0.05 + (star - 0.985) * 9) : 0;
    }

    public static float hydrogen(double l, double b) {
        var value = 0.15 + 0.85 * Math.exp(-Math.abs(b) / 9) * (0.55 + 0.45 * Math.cos(Math.toRadians(l) * 0.5));
        return (float)Mth.clamp(value, 0, 1);
    }

    public static float rotation(double l, double b) {
        var fade = 0.42 * Math.sin(Math.toRadians(2 * l)) * Math.cos(Math.toRadians(b));
        return (float)(fade * Math.exp(-Math.abs(b) / 30));
    }

    private static final int[] FALSE_COLOR = {
        0x0005081C, 0x000A1648, 0x000E3A8C, 0x001070B8,
        0x0018A8B8, 0x0034C888, 0x009CDC48, 0x00F0D034,
        0x00F89428, 0x00EC4A20, 0x00C81C1C, 0x00FFE8D8,
    };

    public static int falseColor(float v, int bins) {
        // The 0.62 power lifts dim values before rounding to bins; e.g. with v = 0.5 and 4 bins,
        // 0.65 × 4 ≈ 2.6 rounds to 3, so x = 0.75.
        var x = (float)Math.round((float)Math.pow(Mth.clamp(v, 0, 1), 0.62) * bins) / bins;
        var f = x * (FALSE_COLOR.length - 1);
        // The cap at length - 2 lets x = 1 interpolate fully to the last colour without reading
        // past the table.
        var i = Math.min(FALSE_COLOR.length - 2, (int)f);
        var t = f - i;
        var a = FALSE_COLOR[i];
        var b = FALSE_COLOR[i + 1];
        var r = Math.round(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        var g = Math.round(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        var bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        // Packs RGB with the alpha byte left zero.
        return r << 16 | g << 8 | bl;
    }
}
