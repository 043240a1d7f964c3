// Stand-in for the host's GameRules: a world's game rule values, written from the mod's calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        // The server argument is ignored, unlike the host, which tells the server of the change.
        values.put(rule, value);
    }
}
