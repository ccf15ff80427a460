package me.welbevik.unbound.space.far.deep;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.space.far.FarPlace;

import org.jspecify.annotations.Nullable;

/**
 * Пульс Глубокого маршрута: у каждого места свой круг промежутков между
 * ударами, в секундах.
 */
public final class DeepPulse {
    /** Окно попадания вокруг удара*/
    public static final float WINDOW = 0.255f;
    public static final float SLACK = 0.1f;
    public static final int SHORT = 3;

    /** Круг промежутков между ударами*/
    public record Pulse(float[] gaps) {
        /** Длина всего круга*/
        public float period() {
            float p = 0;
            for (float g : gaps) p += g;
            return p;
        }

        /** Сдвиг удара от начала круга*/
        public float offset(int idx) {
            float o = 0;
            for (int i = 0; i < idx; i++) o += gaps[i];
            return o;
        }

        public int length() {
            return gaps.length;
        }
    }

    /** Ближний удар: его сквозной номер и отклонение от него*/
    public record Near(long beat, float off) {
    }

    private static final Pulse HOME = new Pulse(new float[]{1f});

    private static final Pulse PLAIN = new Pulse(new float[]{1.2f});

    private static final Map<String, Pulse> PULSES = new HashMap<>();

    private DeepPulse() {
    }

    static void put(FarPlace place, float... gaps) {
        PULSES.put(place.id(), new Pulse(gaps));
    }

    /** Пульс места: без места домашний, для незнакомого ровный*/
    public static Pulse of(@Nullable FarPlace place) {
        return place == null ? HOME : PULSES.getOrDefault(place.id(), PLAIN);
    }

    /** Сколько ударов надо набрать*/
    public static int strikes(@Nullable FarPlace place, boolean full) {
        return full ? Math.max(4, 2 * of(place).length()) : SHORT;
    }

    /** Ближний ко времени удар со сквозной нумерацией по всем кругам*/
    public static Near near(Pulse pulse, double time) {
        float period = pulse.period();
        long round = (long) Math.floor(time / period);
        long best = 0;
        double bestOff = Double.MAX_VALUE;
        // ближний удар ищется в текущем и соседних кругах
        for (long wave = round - 1; wave <= round + 1; wave++) {
            for (int i = 0; i < pulse.length(); i++) {
                double pt = (double) wave * period + pulse.offset(i);
                if (Math.abs(time - pt) < Math.abs(bestOff)) {
                    bestOff = time - pt;
                    best = wave * pulse.length() + i;
                }
            }
        }
        return new Near(best, (float) bestOff);
    }

    /** Время удара по его сквозному номеру*/
    public static double at(Pulse pulse, long beat) {
        long wave = Math.floorDiv(beat, pulse.length());
        int slot = Math.floorMod(beat, pulse.length());
        return (double) wave * pulse.period() + pulse.offset(slot);
    }

    /** Следующий удар строго после времени*/
    public static double next(Pulse pulse, double time) {
        Near near = near(pulse, time);
        double onNear = at(pulse, near.beat());
        return onNear > time ? onNear : at(pulse, near.beat() + 1);
    }

    /** Пустая фигура: по паре нулей на каждый удар и ещё одна*/
    public static float[][] figure(@Nullable FarPlace place, boolean full) {
        int runs = strikes(place, full);
        float[][] figure = new float[runs + 1][];
        for (int t = 0; t <= runs; t++) figure[t] = new float[]{0f, 0f};
        return figure;
    }
}
