// Stand-in for the host's Scoreboard: objectives, teams, scores and display slots held in maps, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    /**
     * Nothing in this stub adds to these maps, so every query returns empty or null, unlike the
     * game's scoreboard.
     */
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> display = new EnumMap<>(DisplaySlot.class);

    public Collection<Objective> getObjectives() {
        return objectives.values();
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        display.values().removeIf(o -> o == objective);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        Map<String, PlayerScoreEntry> entries = scores.get(objective);
        return entries == null ? List.of() : entries.values();
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return display.get(slot);
    }
}
