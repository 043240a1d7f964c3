package com.sytelix.justreplay;
public final class Hooks13Probe {
    private static final java.util.Set<String> SEEN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static void hit(String name) { if (SEEN.add(name)) System.out.println("[hooks13-probe] " + name); }
}
