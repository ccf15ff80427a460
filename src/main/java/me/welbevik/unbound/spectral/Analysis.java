package me.welbevik.unbound.spectral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Pure spectral-matching rules, separated from machine state and game objects.
 */
public final class Analysis {
    /** Lines of one reference this close are fused into one feature. */
    public static final float GROUP = 1.5f;

    private Analysis() {}

    /** One line as the exposure shows it: where it landed, the line itself and its reference. */
    public record Shown(float nm, Spectra.Line line, String ref) {}

    /**
     * Neighbouring lines of one reference seen as one: the span's centre, its brightest strength,
     * its width and the lines fused into it.
     */
    public record Feature(float nm, int strength, float width, String ref, List<Shown> lines) {
        /** As for a line: strength 2 and above. */
        public boolean strong() {
            return strength >= 2;
        }
    }

    /** Where a rest wavelength lands once stretch (redshift) and offset are applied. */
    public static float place(float nm, float offset, float stretch) {
        // For example, 500 nm with stretch 0.1 and offset 2 lands at 552.
        return nm * (1f + stretch) + offset;
    }

    /** Every line the source would show: the sample's refs at its shift, within the instrument's reach. */
    public static List<Shown> lines(Spectra.Source source, float offset, float stretch, Spectra.Instrument instrument) {
        List<Shown> out = new ArrayList<>();
        for (String ref : source.refs()) {
            Spectra.Ref definition = Spectra.ref(ref);
            if (definition == null) continue;
            for (Spectra.Line line : definition.lines()) {
                // Reach is tested on the stretched wavelength without the offset, so the offset
                // moves where a line is drawn but never decides whether it is shown.
                if (instrument.sees(line.nm() * (1f + stretch)))
                    out.add(new Shown(place(line.nm(), offset, stretch), line, ref));
            }
        }
        // features() relies on this ascending order to chain neighbours.
        out.sort(Comparator.comparingDouble(Shown::nm));
        return out;
    }

    /** Fuses within-GROUP runs of lines from one reference into features. */
    public static List<Feature> features(List<Shown> lines) {
        List<Feature> out = new ArrayList<>();
        Set<Shown> used = new HashSet<>();
        for (Shown line : lines) {
            // Lines already fused into an earlier feature are skipped.
            if (!used.add(line)) continue;
            List<Shown> group = new ArrayList<>(List.of(line));
            float last = line.nm();
            // A chain only grows upward, step by step. For example, 500, 501.2 and 502.5 fuse, but
            // 504.1 does not (gap 1.6).
            for (Shown next : lines) {
                if (used.contains(next) || !next.ref().equals(line.ref())) continue;
                if (next.nm() > last && next.nm() - last <= GROUP) {
                    group.add(next);
                    used.add(next);
                    last = next.nm();
                }
            }
            // The span covers each line's half-width. For example, 500 (width 2) and 501 (width 1)
            // give 499 to 501.5, so the centre is 500.25 and the width 2.5.
            float start = Float.MAX_VALUE, end = -Float.MAX_VALUE;
            int brightest = 0;
            for (Shown g : group) {
                start = Math.min(start, g.nm() - g.line().width() / 2f);
                end = Math.max(end, g.nm() + g.line().width() / 2f);
                brightest = Math.max(brightest, g.line().strength());
            }
            out.add(new Feature((start + end) / 2f, brightest, end - start, line.ref(), List.copyOf(group)));
        }
        out.sort(Comparator.comparingDouble(Feature::nm));
        return out;
    }

    /**
     * Why an exposure cannot be read: a needed line is out of the instrument's range, or lines of
     * different references blend together.
     */
    public enum Block { NONE, RANGE, BLEND }

    /** Whether this exposure can be read with this instrument, and if not, why. */
    public static Block blocked(Spectra.Source source, float stretch, Spectra.Instrument instrument) {
        // A strong line the detector cannot see leaves a reference unprovable.
        for (String ref : source.refs()) {
            Spectra.Ref definition = Spectra.ref(ref);
            if (definition == null) continue;
            for (Spectra.Line line : definition.lines()) {
                if (line.strong() && !instrument.sees(line.nm() * (1f + stretch))) return Block.RANGE;
            }
        }
        // Strong features of different references whose centres lie closer than the resolution
        // merge into one smear that no choice of references can take apart; a finer instrument
        // parts them. The offset moves every line alike, so 0 serves for the test.
        List<Feature> features = features(lines(source, 0f, stretch, instrument));
        @Nullable Feature last = null;
        for (Feature feature : features) {
            if (!feature.strong()) continue;
            if (last != null && !last.ref().equals(feature.ref())
                    && feature.nm() - last.nm() < instrument.resolution()) {
                return Block.BLEND;
            }
            last = feature;
        }
        return Block.NONE;
    }

    /**
     * A sample's rest shift: between the catalogue's least and greatest, red or blue. For
     * example, with 6 to 24 nm, a roll of 0.5 toward the blue gives -15.
     */
    public static float shift(float roll, boolean blue) {
        float size = Spectra.shiftMin() + roll * (Spectra.shiftMax() - Spectra.shiftMin());
        return blue ? -size : size;
    }

    /** How near a mark must lie to a feature to stand for it: the instrument's resolution. */
    public static float markTolerance(Spectra.Instrument instrument) {
        return instrument.resolution();
    }

    /** Whether a spectrum line lies within the instrument's tolerance of a wavelength. */
    public static boolean hits(float nm, List<Shown> lines, Spectra.Instrument instrument) {
        for (Shown shown : lines) {
            if (Math.abs(shown.nm() - nm) <= instrument.tolerance()) return true;
        }
        return false;
    }

    /** How many of a reference's visible lines, placed at offset and stretch, land on a spectrum line. */
    public static int hitCount(Spectra.Ref ref, List<Shown> lines, float offset, float stretch, Spectra.Instrument instrument) {
        int count = 0;
        for (Spectra.Line line : ref.lines()) {
            if (instrument.sees(line.nm() * (1f + stretch)) && hits(place(line.nm(), offset, stretch), lines, instrument)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether a reference fits: every strong line the instrument sees lands on a spectrum line.
     * A reference with no strong line in sight proves nothing and does not fit.
     */
    public static boolean fits(Spectra.Ref ref, List<Shown> lines, float offset, float stretch, Spectra.Instrument instrument) {
        boolean any = false;
        for (Spectra.Line line : ref.lines()) {
            if (!line.strong() || !instrument.sees(line.nm() * (1f + stretch))) continue;
            if (!hits(place(line.nm(), offset, stretch), lines, instrument)) return false;
            any = true;
        }
        return any;
    }

    /** Whether one of the references puts a line inside the feature's span, give or take the tolerance. */
    public static boolean explained(Feature feature, Collection<Spectra.Ref> refs, float offset, float stretch,
                                    Spectra.Instrument instrument) {
        float reach = feature.width() / 2f + instrument.tolerance();
        for (Spectra.Ref ref : refs) {
            for (Spectra.Line line : ref.lines()) {
                if (Math.abs(place(line.nm(), offset, stretch) - feature.nm()) <= reach) return true;
            }
        }
        return false;
    }
}
