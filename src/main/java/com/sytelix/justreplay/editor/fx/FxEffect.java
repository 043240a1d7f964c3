package com.sytelix.justreplay.editor.fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One live effect on the timeline: type, optional camera binding (empty = global), a value per
 *  parameter, and optional keyframes (tick/value/ease triples). */
public final class FxEffect {
    /**
     * One keyframe. Its ease flag shapes the segment from this key to the next one; the last key's
     * flag is never read.
     */
    public static final class Key {
        public int tick;
        public float value;
        public boolean ease = true; // ease = smoothstep, off = linear

        public Key() {}
        public Key(int tick, float value) { this.tick = tick; this.value = value; }
    }

    /**
     * Every new instance draws a fresh id, so copy() and the no-argument constructor never share
     * an id with the source.
     */
    public String id = UUID.randomUUID().toString();
    public String type = FxType.CONTRAST.name();
    /** Camera id this applies to; empty or null = global. */
    public String camera = "";
    public boolean enabled = true;
    /** Parameter name to base value (FxParam.name()). Missing = that param's default. */
    public Map<String, Float> values = new LinkedHashMap<>();
    /** Parameter name to keyframes, kept sorted by tick. */
    public Map<String, List<Key>> keys = new LinkedHashMap<>();
    /** LUT file name. Only LUT effects use it. */
    public String file = "";

    public FxEffect() {}

    public FxEffect(FxType type, String camera) {
        this.type = type.name();
        this.camera = camera == null ? "" : camera;
        for (FxParam param : type.params) values.put(param.name(), param.def());
    }

    public FxType fxType() { return FxType.parse(type); }
    public boolean isGlobal() { return camera == null || camera.isEmpty(); }

    public FxEffect set(String param, float value) { values.put(param, value); return this; }

    public float base(FxParam param) {
        Float value = values.get(param.name());
        return value == null ? param.def() : value;
    }

    /** The effective value of a parameter at an exact tick: a still value, or the keyframes
     *  interpolated (linear between, smoothstep per the easing flag, held outside their range). */
    public float value(FxParam param, double tick) {
        List<Key> track = keys.get(param.name());
        if (track == null || track.isEmpty()) return base(param);
        int n = track.size();
        Key first = track.get(0);
        if (tick <= first.tick) return first.value;
        Key last = track.get(n - 1);
        if (tick >= last.tick) return last.value;
        // The checks above leave first.tick < tick < last.tick, so n >= 2 here. The loop keeps
        // track[lo].tick <= tick < track[hi].tick, which needs the list sorted by tick.
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (track.get(mid).tick <= tick) lo = mid;
            else hi = mid;
        }
        Key a = track.get(lo), b = track.get(hi);
        // Example: keys (10, 0.0) and (20, 1.0) at tick 12.5 give f = 0.25, which smoothstep turns
        // into 0.15625; linear gives 0.25.
        double f = (tick - a.tick) / Math.max(1, b.tick - a.tick);
        if (a.ease) f = f * f * (3.0 - 2.0 * f); // smoothstep
        return (float) (a.value + (b.value - a.value) * f);
    }

    public boolean animated(FxParam param) {
        List<Key> track = keys.get(param.name());
        return track != null && !track.isEmpty();
    }

    public Key keyAt(FxParam param, int tick) {
        List<Key> track = keys.get(param.name());
        if (track == null) return null;
        for (Key key : track) if (key.tick == tick) return key;
        return null;
    }

    /**
     * Updates an existing key in place, so its ease flag is kept. A new key is re-sorted into the
     * list because value() relies on tick order.
     */
    public Key setKey(FxParam param, int tick, float value) {
        List<Key> track = keys.computeIfAbsent(param.name(), k -> new ArrayList<>());
        Key key = keyAt(param, tick);
        if (key == null) {
            key = new Key(tick, value);
            track.add(key);
            track.sort(Comparator.comparingInt(k -> k.tick));
        }
        // New and existing keys both store the clamped value.
        key.value = param.clamp(value);
        return key;
    }

    public void removeKey(FxParam param, Key key) {
        List<Key> track = keys.get(param.name());
        if (track == null) return;
        // Key has no equals, so only this exact instance is removed.
        track.remove(key);
        // Dropping the empty track makes animated() false, so later edits go back to the base
        // value.
        if (track.isEmpty()) keys.remove(param.name());
    }

    /** Record an edit at a tick with auto-key semantics: animated keyframeable params get a
     *  key there, other params get the still base value. */
    public void edit(FxParam param, int tick, float value) {
        // A keyframeable param with no keys yet still edits the base value. Its first key has to
        // come from setKey.
        if (param.keyframeable() && animated(param)) setKey(param, tick, value);
        else values.put(param.name(), param.clamp(value));
    }

    /**
     * The copy gets a new id. Keys are copied one by one, so changing keyframes on the copy leaves
     * this effect untouched.
     */
    public FxEffect copy() {
        FxEffect c = new FxEffect();
        c.type = this.type;
        c.camera = this.camera;
        c.enabled = this.enabled;
        c.file = this.file;
        c.values.putAll(this.values);
        for (Map.Entry<String, List<Key>> e : keys.entrySet()) {
            List<Key> copy = new ArrayList<>();
            for (Key key : e.getValue()) {
                Key k = new Key(key.tick, key.value);
                k.ease = key.ease;
                copy.add(k);
            }
            c.keys.put(e.getKey(), copy);
        }
        return c;
    }

    /** Clean up project data loaded from disk: fill missing fields, drop null entries and
     *  empty key lists, clamp values to the current ranges and ticks to zero, and put each
     *  parameter list in tick order. */
    public void normalize() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (camera == null) camera = "";
        if (file == null) file = "";
        if (values == null) values = new LinkedHashMap<>();
        if (keys == null) keys = new LinkedHashMap<>();
        // Null entries are removed before the loops below, which would fail on them.
        values.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        keys.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        FxType t = fxType();
        for (Map.Entry<String, List<Key>> e : keys.entrySet()) {
            e.getValue().removeIf(k -> k == null);
            // For an unknown type or param name, ticks are still clamped but values are left as
            // they are.
            FxParam p = t == null ? null : t.param(e.getKey());
            for (Key k : e.getValue()) {
                k.tick = Math.max(0, k.tick);
                if (p != null) k.value = p.clamp(k.value);
            }
            // Sorting comes after tick clamping because moving negative ticks to 0 can change
            // their order.
            e.getValue().sort(Comparator.comparingInt(k -> k.tick));
        }
        // This runs after null keys are removed, so a list that held only nulls is dropped too.
        keys.entrySet().removeIf(e -> e.getValue().isEmpty());
        // Also fills in every missing param with its clamped default, so base() never falls back
        // for a known type.
        if (t != null) for (FxParam p : t.params) values.put(p.name(), p.clamp(base(p)));
    }
}
