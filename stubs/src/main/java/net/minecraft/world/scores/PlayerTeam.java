// Stand-in for the host's PlayerTeam: a named scoreboard team, written from the mod's calls.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
