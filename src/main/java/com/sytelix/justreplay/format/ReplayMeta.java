package com.sytelix.justreplay.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Replay metadata, stored as meta.json. */
public final class ReplayMeta {

    /**
     * Written into every meta.json produced with this class.
     */
    public static final int FORMAT_VERSION = 1;

    public int formatVersion = FORMAT_VERSION;
    public String name = "";
    public String server = "";
    public boolean singleplayer;
    /**
     * Milliseconds; a buffered clip moves it back by durationTicks × 50.
     */
    public long startedAt;
    public int durationTicks;
    public String minecraftVersion = "";
    public String modVersion = "";
    public String loader = "";
    public String mc = "";
    public String recorderName = "";
    public String recorderUuid = "";
    public String actorUuid = "";
    /** Installed mod IDs. */
    public List<String> mods = new ArrayList<>();
    /** Distant Horizons values, by key. */
    public Map<String, String> distantHorizons = new ConcurrentHashMap<>();
    /** Game time at recording start. */
    public long startGameTime = -1L;

    /** Tick associated with the scene commands, null when absent. */
    public Integer sceneCommandsTick;
}
