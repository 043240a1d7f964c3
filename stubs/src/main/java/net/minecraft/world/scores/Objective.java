// Stand-in for the host's Objective: a named scoreboard objective, written from the mod's calls.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
