/*
 * Declares five deep places on the DEEP road when the class initialises, each given a height from
 * dive of its depth in km. The static block then sets each place's beat gaps in DeepPulse and adds
 * an UNDERDEEP gravity zone 200 blocks wider than each place. It also hooks the UNDERDEEP climate
 * so that heat inside a place comes from DeepLand. Calling the empty bootstrap forces this
 * initialisation, while heat, dive and pressure are standalone helpers.
 */
package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.life.ClimatePlaces;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.world.GravityPlaces;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Места Глубокого маршрута: пять слоёв на разной глубине.
 */
public final class DeepPlaces {
    /** Глубина до центра, км. */
    public static final float CORE = 6371f;

    /**
     * For this place, dive(520f) = -(62 + 16 * 520 / 6371) ≈ -63.3.
     */
    public static final FarPlace RINGWOODITE_SEA =
            FarPlaces.add(FarRoads.DEEP, "ringwoodite_sea", 1, 520f, 1, 0x4C9CFF,
                    175f, dive(520f), new Vec3(0, 24, 640), new Vec3(0, -12, 0), 1500.0, 0.75f);

    public static final FarPlace BRIDGMANITE_HALLS =
            FarPlaces.add(FarRoads.DEEP, "bridgmanite_halls", 2, 1600f, 1, 0xE8A048,
                    265f, dive(1600f), new Vec3(0, 20, 600), new Vec3(-330, -20, 330), 1500.0);

    public static final FarPlace BURIED_WORLD =
            FarPlaces.add(FarRoads.DEEP, "buried_world", 3, 2800f, 2, 0xB078F0,
                    355f, dive(2800f), new Vec3(0, -8, 990), new Vec3(0, -52, 1150), 1500.0);

    public static final FarPlace IRON_OCEAN =
            FarPlaces.add(FarRoads.DEEP, "iron_ocean", 4, 3500f, 2, 0xFFC470,
                    85f, dive(3500f), new Vec3(0, -74, 640), new Vec3(0, -50, 300), 1500.0);

    /**
     * This is the deepest place: dive(5800f) ≈ -76.6, close to the -78 floor that dive reaches at
     * CORE.
     */
    public static final FarPlace CORE_QUARRY =
            FarPlaces.add(FarRoads.DEEP, "core_quarry", 5, 5800f, 3, 0xD8E4F4,
                    85f, dive(5800f), new Vec3(0, 83, 62), new Vec3(0, 45, -70), 700.0);

    static {
        // пульс каждого места: промежутки между ударами
        DeepPulse.put(RINGWOODITE_SEA, 0.3f, 1.5f);
        // Gaps are the seconds between beats in one cycle, so this place repeats every 2.4 s with
        // three beats.
        DeepPulse.put(BRIDGMANITE_HALLS, 0.45f, 0.45f, 1.5f);
        DeepPulse.put(BURIED_WORLD, 0.8f, 0.4f, 1.6f);
        DeepPulse.put(IRON_OCEAN, 1.0f, 1.4f);
        DeepPulse.put(CORE_QUARRY, 0.7f, 0.7f, 2.2f);

        // тяжесть вокруг мест, с запасом в 200 блоков за их радиусом
        GravityPlaces.add(DeepRoad.UNDERDEEP,
                CORE_QUARRY.center(), CORE_QUARRY.radius() + 200.0, 0.2f);
        GravityPlaces.add(DeepRoad.UNDERDEEP,
                IRON_OCEAN.center(), IRON_OCEAN.radius() + 200.0, 0.9f);
        GravityPlaces.add(DeepRoad.UNDERDEEP,
                BURIED_WORLD.center(), BURIED_WORLD.radius() + 200.0, 1.1f);
        GravityPlaces.add(DeepRoad.UNDERDEEP,
                RINGWOODITE_SEA.center(), RINGWOODITE_SEA.radius() + 200.0, 1.0f);
        GravityPlaces.add(DeepRoad.UNDERDEEP,
                BRIDGMANITE_HALLS.center(), BRIDGMANITE_HALLS.radius() + 200.0, 1.0f);

        // в месте жар берётся от самого места, вне мест остаётся прежним
        ClimatePlaces.add(DeepRoad.UNDERDEEP, (player, depth) -> {
            // Outside any place, heat stays at the depth value passed in. Inside one,
            // DeepLand.heat for that place and position replaces it.
            FarPlace place = FarPlaces.at(player.level(), player.position());
            return place == null
                    ? new ClimatePlaces.Local(depth, 1.0f)
                    : new ClimatePlaces.Local(DeepLand.heat(place, player.position()), 1.0f);
        });
    }

    private DeepPlaces() {
    }

    /** Для загрузчика классов, чтобы прогнать static мест*/
    public static void bootstrap() {
    }

    /** Нагрев места: растёт с его дальностью*/
    public static float heat(FarPlace place) {
        // Distance 0 gives 0.8, distance 1000 gives 0.9, and 2000 or more is clamped to 1.
        return Mth.clamp(0.8f + 0.2f * place.distance() / 2000f, 0, 1);
    }

    /** Высота места по его глубине*/
    public static float dive(float radius) {
        // The depth ratio is clamped to 0..1, so heights stay between -62 at the surface and -78
        // at the centre.
        return -(62f + 16f * Mth.clamp(radius / CORE, 0, 1));
    }

    /** Давление на глубине, линейно по таблице*/
    public static float pressure(float km) {
        // Rows are {depth km, pressure}, sorted by depth, and the table is built anew on each
        // call.
        float[][] prem = {
                {0, 0}, {35, 1}, {410, 13.5f}, {520, 18f}, {660, 23.8f},
                {1600, 65f}, {2891, 136f}, {3500, 190f}, {5150, 329f}, {5800, 355f}, {6371, 364f}
        };
        // The first row at or beyond km is interpolated with the row before it. For km = 1000, t =
        // 340 / 940 ≈ 0.36, giving 23.8 + 0.36 * 41.2 ≈ 38.7. A negative km extrapolates below
        // zero along the first segment.
        for (int i = 1; i < prem.length; i++) {
            if (km <= prem[i][0]) {
                float t = (km - prem[i - 1][0]) / (prem[i][0] - prem[i - 1][0]);
                return Mth.lerp(t, prem[i - 1][1], prem[i][1]);
            }
        }
        // Past 6371 km, and for NaN, every comparison fails, so the centre's pressure is returned.
        return 364f;
    }
}
