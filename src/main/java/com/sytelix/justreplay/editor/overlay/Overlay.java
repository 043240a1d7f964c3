package com.sytelix.justreplay.editor.overlay;

import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.fx.FxParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;

/**
 * An element of the overlay track: a piece of text or an image, attached to an anchor,
 * animated by keyed parameters and shown between two timeline times.
 *
 * <p>Where it lives is described by two independent axes. The {@link #anchor} answers
 * <i>what is it attached to</i>: a point of the world ({@link #POSITION}), a block
 * ({@link #BLOCK}) or an entity ({@link #ENTITY}). {@link #facing} answers
 * <i>how it faces the camera</i>: always ({@link #BILLBOARD}), from a fixed angle
 * ({@link #FIXED}), or flush against the face of a block ({@link #FLAT}).
 */
public final class Overlay {

    /**
     * These modes are plain strings compared with equals; normalize maps any unknown value back to
     * a default.
     */
    public static final String TEXT = "TEXT";
    public static final String IMAGE = "IMAGE";

    public static final String POSITION = "POSITION";
    public static final String BLOCK = "BLOCK";
    public static final String ENTITY = "ENTITY";

    public static final String BILLBOARD = "BILLBOARD";
    public static final String FIXED = "FIXED";
    public static final String FLAT = "FLAT";

    /** {@link #target} values for {@link #ENTITY}: the recorded player or an actor. */
    public static final String RECORDER = "recorder";
    public static final String ACTOR_PREFIX = "actor:";

    public static final String LEFT = "LEFT";
    public static final String CENTER = "CENTER";
    public static final String RIGHT = "RIGHT";

    /** Series shared by every overlay, animated by their {@link FxEffect.Key keys}. */
    public static final FxParam OFFSET_X = FxParam.of("offset_x", -8, 8, 0, 0.05f);
    public static final FxParam OFFSET_Y = FxParam.of("offset_y", -8, 8, 0, 0.05f);
    public static final FxParam OFFSET_Z = FxParam.of("offset_z", -8, 8, 0, 0.05f);
    public static final FxParam SCALE = FxParam.of("scale", 0.05f, 8, 1, 0.05f);
    /** Rotations in degrees. */
    public static final FxParam YAW = FxParam.of("yaw", -180, 180, 0, 1);
    public static final FxParam PITCH = FxParam.of("pitch", -90, 90, 0, 1);
    public static final FxParam ROLL = FxParam.of("roll", -180, 180, 0, 1);
    /** Global opacity, animatable alongside the rest; the time window adds its in/out fades. */
    public static final FxParam OPACITY = FxParam.of("opacity", 0, 1, 1, 0.01f);

    /**
     * Only the series listed here are clamped and sorted by normalize; keys or values under other
     * names are left untouched.
     */
    public static final List<FxParam> PARAMS = List.of(
            OFFSET_X, OFFSET_Y, OFFSET_Z, SCALE, YAW, PITCH, ROLL, OPACITY);

    /** Stable identifier. */
    public String id = UUID.randomUUID().toString();

    /** Free label; empty means the overlay shows its own text (or file name for images). */
    public String name = "";

    /** {@link #TEXT} or {@link #IMAGE}; see {@link #isText()} which accepts anything else. */
    public String type = TEXT;

    /** Master visibility: when off the overlay is never visible. */
    public boolean visible = true;

    // ---- where it lives ---------------------------------------------------------------

    /** What it is attached to: {@link #POSITION}, {@link #BLOCK} or {@link #ENTITY}. */
    public String anchor = POSITION;

    /** Anchor coordinates for {@link #POSITION}. */
    public double x, y, z;

    /** Block coordinates for {@link #BLOCK}. */
    public int blockX, blockY, blockZ;

    /** Which face of the block the overlay sits on, for the {@link #FLAT} orientation. */
    public String face = "UP";

    /** The entity followed by {@link #ENTITY}, e.g. {@link #RECORDER} or an id prefixed by
     *  {@link #ACTOR_PREFIX}; {@code targetName} is its human-readable name. */
    public String target = "";
    public String targetName = "";

    /** How it is oriented: {@link #BILLBOARD}, {@link #FIXED} or (blocks only) {@link #FLAT}. */
    public String facing = BILLBOARD;

    /** Draws through solid geometry instead of being hidden by it. */
    public boolean throughWalls;

    // ---- time, in ticks ---------------------------------------------------------------

    public int start;
    public int end = 100;
    /** Fade lengths at both ends of the window. */
    public int fadeIn = 10;
    public int fadeOut = 10;

    // ---- animated parameters ----------------------------------------------------------

    /** Base (unanimated) values by parameter name. */
    public Map<String, Float> values = new LinkedHashMap<>();

    /** Keys by parameter name, sorted by tick; a name with keys overrides {@link #values}. */
    public Map<String, List<FxEffect.Key>> keys = new LinkedHashMap<>();

    // ---- text payload -----------------------------------------------------------------

    /** Content with {@code \n} or real line breaks and {@code &} color codes. */
    public String text = "Text";
    /** Text size. */
    public float fontSize = 0.25f;
    /** Default text color as RGB (no alpha). */
    public int color = 0xFFFFFF;
    public String align = CENTER;
    public boolean shadow = true;
    public boolean outline;
    /** Default outline color as RGB. */
    public int outlineColor = 0x000000;
    public boolean plate = true;
    /** Default plate color as RGB. */
    public int plateColor = 0x0B0C0E;
    /** Default plate opacity. */
    public float plateOpacity = 0.55f;
    /** Padding around the text. */
    public float padding = 3f;

    // ---- image payload ----------------------------------------------------------------

    /** File name inside the {@code images} folder. */
    public String image = "";

    /** Size of the image at scale 1. */
    public float width = 2f;
    public float height = 2f;

    public boolean keepAspect = true;

    /** Multiply color as RGB (no alpha). */
    public int tint = 0xFFFFFF;

    public Overlay() {
    }

    public Overlay(String type) {
        // Anything other than IMAGE, including null, makes a text overlay.
        this.type = IMAGE.equals(type) ? IMAGE : TEXT;
    }

    /** Text overlays are the default: only {@link #IMAGE} means an image. */
    public boolean isText() {
        return !IMAGE.equals(type);
    }

    public boolean isImage() {
        return IMAGE.equals(type);
    }

    public boolean isBillboard() {
        return BILLBOARD.equals(facing);
    }

    /** A human-readable title. */
    public String displayName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (isImage()) {
            return image == null || image.isBlank() ? "Image" : image;
        }
        List<String> lines = lines();
        String first = lines.isEmpty() ? "" : ChatFormatting.stripFormatting(lines.get(0));
        return first == null || first.isBlank() ? "Text" : first;
    }

    /** Content split into its lines, {@code &} color codes translated to section signs. */
    public List<String> lines() {
        // A literal backslash-n becomes a line break and carriage returns are dropped, so "\r\n"
        // counts as a single break.
        String content = text == null ? "" : text.replace("\\n", "\n").replace("\r", "");
        List<String> out = new ArrayList<>();
        // The limit -1 keeps trailing empty lines, so "a\n" gives two lines, "a" and "".
        for (String line : content.split("\n", -1)) {
            out.add(formatCodes(line));
        }
        return out;
    }

    /** Translates {@code &} color codes (and {@code &&} to a literal {@code &}); unknown sequences stay. */
    static String formatCodes(String line) {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A '&' in the last position has nothing to pair with and stays literal.
            if (c == '&' && i + 1 < line.length()) {
                // Lowercased, so "&A" and "&a" both produce the same section code.
                char next = Character.toLowerCase(line.charAt(i + 1));
                if (next == '&') {
                    sb.append('&');
                    i++;
                } else if ((next >= '0' && next <= '9') || (next >= 'a' && next <= 'f')
                        || (next >= 'k' && next <= 'o') || next == 'r') {
                    sb.append('\u00A7').append(next);
                    i++;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- timing -----------------------------------------------------------------------

    public boolean visibleAt(double tick) {
        // The window is inclusive at both ends.
        return visible && tick >= start && tick <= end;
    }

    /** The fade multiplier applied on top of opacity: in/out ramps at the window edges. */
    public float fade(double tick) {
        if (tick < start || tick > end) {
            return 0f;
        }
        // Overlapping ramps take the smaller factor. With start 0, end 100 and both fades 10, tick
        // 5 gives 0.5, tick 50 gives 1 and tick 95 gives 0.5.
        double f = 1;
        if (fadeIn > 0) {
            f = Math.min(f, (tick - start) / fadeIn);
        }
        if (fadeOut > 0) {
            f = Math.min(f, (end - tick) / fadeOut);
        }
        return (float) Math.max(0, Math.min(1, f));
    }

    /** Shifts the whole overlay (time window and keys, keys clamped at tick 0). */
    public void shift(int delta) {
        // The window itself may become negative here; only normalize raises start back to 0.
        start += delta;
        end += delta;
        for (List<FxEffect.Key> list : keys.values()) {
            for (FxEffect.Key k : list) {
                // Clamping is monotonic, so the list stays sorted, but keys pushed below zero now
                // share tick 0.
                k.tick = Math.max(0, k.tick + delta);
            }
        }
    }

    // ---- parameters ---------------------------------------------------------------------

    public float base(FxParam param) {
        Float v = values.get(param.name());
        return v == null ? param.def() : v;
    }

    public void setBase(FxParam param, float value) {
        values.put(param.name(), param.clamp(value));
    }

    /** The animated value at {@code tick}: keys when present, {@link #base base} otherwise. */
    public float value(FxParam param, double tick) {
        List<FxEffect.Key> list = keys.get(param.name());
        if (list == null || list.isEmpty()) {
            return base(param);
        }
        int n = list.size();
        FxEffect.Key first = list.get(0);
        // Before the first key the first value holds, and after the last key the last value holds.
        if (tick <= first.tick) {
            return first.value;
        }
        FxEffect.Key last = list.get(n - 1);
        if (tick >= last.tick) {
            return last.value;
        }
        int lo = 0;
        int hi = n - 1;
        // Binary search that relies on the list being sorted by tick; it ends with lo's tick at or
        // below the given tick and hi's tick above it.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (list.get(mid).tick <= tick) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        FxEffect.Key a = list.get(lo);
        FxEffect.Key b = list.get(hi);
        // The max guards against two keys on the same tick. Keys at 10 and 20 with tick 15 give u
        // = 0.5.
        double u = (tick - a.tick) / Math.max(1, b.tick - a.tick);
        // Easing follows the left key of the segment. Smoothstep maps u 0.25 to 0.15625 and leaves
        // 0.5 unchanged.
        if (a.ease) {
            u = u * u * (3 - 2 * u);
        }
        return (float) (a.value + (b.value - a.value) * u);
    }

    public boolean animated(FxParam param) {
        List<FxEffect.Key> list = keys.get(param.name());
        return list != null && !list.isEmpty();
    }

    /** The key of {@code param} at exactly {@code tick}, or {@code null}. */
    public FxEffect.Key keyAt(FxParam param, int tick) {
        List<FxEffect.Key> list = keys.get(param.name());
        if (list != null) {
            for (FxEffect.Key k : list) {
                if (k.tick == tick) {
                    return k;
                }
            }
        }
        return null;
    }

    /**
     * Sets the parameter's key at {@code tick}: the coincident key when one exists,
     * a new key otherwise; the value is clamped.
     */
    public FxEffect.Key setKey(FxParam param, int tick, float value) {
        List<FxEffect.Key> list = keys.computeIfAbsent(param.name(), k -> new ArrayList<>());
        FxEffect.Key key = keyAt(param, tick);
        if (key == null) {
            // The new key starts with the raw value, which is clamped just below. Sorting keeps
            // the binary search in value() valid.
            key = new FxEffect.Key(tick, value);
            list.add(key);
            list.sort(Comparator.comparingInt(k -> k.tick));
        }
        key.value = param.clamp(value);
        return key;
    }

    public void removeKey(FxParam param, FxEffect.Key key) {
        List<FxEffect.Key> list = keys.get(param.name());
        if (list != null) {
            list.remove(key);
            // Dropping the empty list makes animated() false, so later edits go back to the base
            // value.
            if (list.isEmpty()) {
                keys.remove(param.name());
            }
        }
    }

    /** An edit: {@link #setKey keyed} when animated, the base value otherwise. */
    public void edit(FxParam param, int tick, float value) {
        if (animated(param)) {
            setKey(param, tick, value);
        } else {
            setBase(param, value);
        }
    }

    public int keyCount() {
        int n = 0;
        for (List<FxEffect.Key> list : keys.values()) {
            n += list.size();
        }
        return n;
    }

    // ---- persistence --------------------------------------------------------------------

    /** Independent deep copy with a new identifier. */
    public Overlay copy() {
        // The constructor draws a fresh UUID, so the copy never shares the original's id.
        Overlay o = new Overlay(type);
        o.name = name;
        o.visible = visible;
        // copyAnchor also copies the facing and a fresh map of base values.
        o.copyAnchor(this);
        o.throughWalls = throughWalls;
        o.start = start;
        o.end = end;
        o.fadeIn = fadeIn;
        o.fadeOut = fadeOut;
        for (Map.Entry<String, List<FxEffect.Key>> e : keys.entrySet()) {
            List<FxEffect.Key> list = new ArrayList<>();
            for (FxEffect.Key k : e.getValue()) {
                // Keys are rebuilt rather than shared, so editing the copy's keys leaves the
                // original unchanged.
                FxEffect.Key nk = new FxEffect.Key(k.tick, k.value);
                nk.ease = k.ease;
                list.add(nk);
            }
            o.keys.put(e.getKey(), list);
        }
        o.text = text;
        o.fontSize = fontSize;
        o.color = color;
        o.align = align;
        o.shadow = shadow;
        o.outline = outline;
        o.outlineColor = outlineColor;
        o.plate = plate;
        o.plateColor = plateColor;
        o.plateOpacity = plateOpacity;
        o.padding = padding;
        o.image = image;
        o.width = width;
        o.height = height;
        o.keepAspect = keepAspect;
        o.tint = tint;
        return o;
    }

    /** Copies the anchoring (position, block, face, target), the facing and the base values. */
    public void copyAnchor(Overlay from) {
        anchor = from.anchor;
        x = from.x;
        y = from.y;
        z = from.z;
        blockX = from.blockX;
        blockY = from.blockY;
        blockZ = from.blockZ;
        face = from.face;
        target = from.target;
        targetName = from.targetName;
        facing = from.facing;
        // A new map, so changing the base values of either overlay leaves the other's untouched.
        values = new LinkedHashMap<>(from.values);
    }

    /** Repairs anything outside its valid domain. */
    public void normalize() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (name == null) {
            name = "";
        }
        type = IMAGE.equals(type) ? IMAGE : TEXT;
        if (!BLOCK.equals(anchor) && !ENTITY.equals(anchor)) {
            anchor = POSITION;
        }
        if (!FIXED.equals(facing) && !FLAT.equals(facing)) {
            facing = BILLBOARD;
        }
        // FLAT is only kept on a block anchor; on any other anchor it becomes FIXED. This check
        // must follow the facing reset above.
        if (FLAT.equals(facing) && !BLOCK.equals(anchor)) {
            facing = FIXED;
        }
        // Trimmed and matched ignoring case: " north " becomes "NORTH", and anything unrecognised
        // becomes "UP".
        face = parseFace(face).toUpperCase(Locale.ROOT);
        if (target == null) {
            target = "";
        }
        if (targetName == null) {
            targetName = "";
        }
        if (!Double.isFinite(x)) {
            x = 0;
        }
        if (!Double.isFinite(y)) {
            y = 0;
        }
        if (!Double.isFinite(z)) {
            z = 0;
        }
        start = Math.max(0, start);
        // The window is never empty: start 50 with end 20 becomes end 51.
        end = Math.max(start + 1, end);
        fadeIn = Math.max(0, Math.min(1200, fadeIn));
        fadeOut = Math.max(0, Math.min(1200, fadeOut));
        if (values == null) {
            values = new LinkedHashMap<>();
        }
        if (keys == null) {
            keys = new LinkedHashMap<>();
        }
        // Null entries are removed first, so the clamping loop below never unboxes a null.
        values.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        keys.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        for (FxParam p : PARAMS) {
            if (values.containsKey(p.name())) {
                values.put(p.name(), p.clamp(values.get(p.name())));
            }
            List<FxEffect.Key> list = keys.get(p.name());
            if (list != null) {
                list.removeIf(k -> k == null);
                for (FxEffect.Key k : list) {
                    k.tick = Math.max(0, k.tick);
                    k.value = p.clamp(k.value);
                }
                // Re-sorting restores the ordering that value() relies on.
                list.sort(Comparator.comparingInt(k -> k.tick));
            }
        }
        // Lists emptied by removing null keys are dropped, so those parameters fall back to their
        // base values.
        keys.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (text == null) {
            text = "";
        }
        // The negated form also rejects NaN, because every comparison with NaN is false.
        if (!(fontSize >= 0.01f) || !(fontSize <= 16)) {
            fontSize = 0.25f;
        }
        if (!LEFT.equals(align) && !RIGHT.equals(align)) {
            align = CENTER;
        }
        if (!(plateOpacity >= 0) || !(plateOpacity <= 1)) {
            plateOpacity = 0.55f;
        }
        if (!(padding >= 0) || !(padding <= 32)) {
            padding = 3f;
        }
        if (image == null) {
            image = "";
        }
        if (!(width >= 0.05f) || !(width <= 256)) {
            width = 2f;
        }
        if (!(height >= 0.05f) || !(height <= 256)) {
            height = 2f;
        }
        // Keeps RGB only: 0x80FF0000 becomes 0xFF0000.
        color &= 0x00FFFFFF;
        outlineColor &= 0x00FFFFFF;
        plateColor &= 0x00FFFFFF;
        tint &= 0x00FFFFFF;
    }

    private static String parseFace(String value) {
        if (value != null) {
            for (String f : new String[] { "down", "up", "north", "south", "west", "east" }) {
                if (f.equalsIgnoreCase(value.trim())) {
                    return f;
                }
            }
        }
        return "up";
    }
}
