// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: the game rule values of a server.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> GLOBAL_SOUND_EVENTS = new GameRule<>("global_sound_events", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        // Nothing ever stores values here, so each rule answers its default.
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }
}
