package com.sytelix.justreplay.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.sytelix.justreplay.JustReplay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Emote files of the shared emotes folder: {@code .json} files holding either
 * <b>Blockbench/Bedrock</b> animations ({@code animations}) or an
 * <b>Emotecraft</b> emote ({@code emote}), and binary {@code .emotecraft} files.
 * Bedrock bones map onto the humanoid skeleton — {@code head}, {@code body},
 * {@code rightArm}, {@code leftArm}, {@code rightLeg}, {@code leftLeg} — with
 * {@code rotation} / {@code position} keyframes.
 *
 * Several animations per file use the {@code "name:animation_name"} id. A
 * sampled emote is a pose of rotations in radians and offsets in model units,
 * applied on top of a humanoid model by its weight.
 */
public final class EmoteLibrary {

    /** The bundled example file, copied into an empty emotes folder. */
    private static final String EXAMPLE = "example_emotes.json";

    private static final int CHANNELS = 6; // pitch yaw roll x y z

    /** How fast the emote drains from the last frame when nothing loops (ticks). */
    private static final double RETURN_TICKS = 4.0;

    /** Emote key rows 0..5 are the skeleton; row 6 is the whole body (Emotecraft {@code body} part). */
    private static final int WHOLE = 6;

    /** The {@link #sample} row holding the weight in channel 0. */
    public static final int WEIGHT_ROW = 6;

    /** The {@link #sample} row holding the whole-body channels. */
    public static final int WHOLE_ROW = 7;

    private static final float PIVOT = 16f;

    private static final long RESCAN_MS = 1000;

    private static long lastScan;

    /** The six animated parts, in channel order. */
    public enum Bone { HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

    /** {@code t} is in ticks (Bedrock seconds × 20). */
    static final class Key {
        final double t, pre, post;
        final int mode; // 0 bezier/linear, 1 catmullrom, 2 step, 3+ eased
        Key(double t, double pre, double post, int mode) {
            this.t = t; this.pre = pre; this.post = post; this.mode = mode;
        }
    }

    /** One loaded animation: id = {@code fileName:animationName}, or the bare file name for an Emotecraft emote. */
    public static final class Emote {
        public final String id;
        final Key[][][] keys = new Key[Bone.values().length + 1][CHANNELS][];
        /** The display name, if any (falls back to the id). */
        String name;
        double length; // ticks
        boolean loop;
        /** Bedrock {@code "hold_on_last_frame"}: holds the end instead of draining it. */
        boolean hold;
        /** Emotecraft {@code returnTick}, the tick a loop comes back to. */
        double loopStart;

        Emote(String id) { this.id = id; }

        public String name() { return name != null && !name.isBlank() ? name : id; }
        /** Whether the animation moves the whole body (Emotecraft {@code body} part). */
        public boolean movesWholeBody() {
            for (Key[] k : keys[WHOLE]) if (k != null && k.length > 0) return true;
            return false;
        }
        public double length() { return length; }
        public boolean loops() { return loop; }
    }

    private EmoteLibrary() { }

    /** The emotes folder, created on first use; the bundled example file is copied into it while it is empty. */
    public static Path folder() {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("justreplay").resolve("emotes");
        try {
            Files.createDirectories(dir);
            boolean empty;
            try (var stream = Files.newDirectoryStream(dir)) {
                empty = !stream.iterator().hasNext();
            }
            // The example is copied only into a folder with no entries at all, so a user who
            // deletes it but keeps other files does not get it back.
            if (empty) try (var in = EmoteLibrary.class.getResourceAsStream("/assets/justreplay/emotes/" + EXAMPLE)) {
                if (in != null) Files.copy(in, dir.resolve(EXAMPLE));
            }
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot prepare the emotes folder {}: {}", dir, e.toString());
        }
        return dir;
    }

    /** Every loadable animation id, rescanned at most once a second. */
    public static synchronized List<String> list() {
        // An empty stamp map (first call, or a folder with no usable files) forces a scan on every
        // call.
        if (STAMPS.isEmpty() || System.currentTimeMillis() - lastScan > RESCAN_MS) refresh();
        return new ArrayList<>(EMOTES.keySet());
    }

    /** The files that failed to load, file name → reason. */
    public static synchronized Map<String, String> broken() { return new LinkedHashMap<>(BROKEN); }

    /** The emote with this id, rescanning first once a second — null if unknown or unreadable. */
    public static synchronized Emote get(String id) {
        if (STAMPS.isEmpty() || System.currentTimeMillis() - lastScan > RESCAN_MS) refresh();
        if (id == null || id.isBlank()) return null;
        String key = id.trim();
        Emote emote = EMOTES.get(key);
        if (emote != null) return emote;
        // A file without the ":animation" part resolves to the first animation of that file.
        String file = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
        String anim = key.contains(":") ? key.substring(key.indexOf(':') + 1) : null;
        // A name with its .json or .emotecraft extension matches too.
        file = baseName(file);
        // The fallback scans in load order, so a bare file name resolves to that file's first
        // animation. The file and animation names match case-insensitively.
        for (Emote e : EMOTES.values()) {
            String eFile = e.id.contains(":") ? e.id.substring(0, e.id.indexOf(':')) : e.id;
            String eAnim = e.id.contains(":") ? e.id.substring(e.id.indexOf(':') + 1) : null;
            if (eFile.equalsIgnoreCase(file) && (anim == null || anim.equalsIgnoreCase(eAnim))) return e;
        }
        return null;
    }

    private static final Map<String, Emote> EMOTES = new LinkedHashMap<>();
    private static final Map<String, String> BROKEN = new LinkedHashMap<>();
    private static final Map<String, Long> STAMPS = new HashMap<>();

    private static void refresh() {
        lastScan = System.currentTimeMillis();
        Path dir = folder();
        Map<String, Long> seen = new HashMap<>();
        // The glob selects both formats; directories matching it are skipped below.
        try (var stream = Files.newDirectoryStream(dir, "*.{json,emotecraft}")) {
            for (Path p : stream) if (Files.isRegularFile(p))
                seen.put(p.getFileName().toString(), Files.getLastModifiedTime(p).toMillis());
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot list the emotes folder {}: {}", dir, e.toString());
        }
        // An unchanged folder costs only the listing. Parsed emotes and broken entries stay as
        // they are.
        if (seen.equals(STAMPS) && !STAMPS.isEmpty()) return;
        // Drop the files gone or changed since the last scan.
        for (String name : new ArrayList<>(STAMPS.keySet()))
            if (!seen.containsKey(name) || !seen.get(name).equals(STAMPS.get(name))) {
                forgetFile(name);
                STAMPS.remove(name);
            }
        List<String> names = new ArrayList<>(seen.keySet());
        // Files load in case-insensitive name order. This fixes the order of list(), and on a
        // duplicate id the later file replaces the earlier one.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            if (STAMPS.containsKey(name)) continue;
            // The stamp is recorded before parsing, so a file that fails is not retried until its
            // modification time changes.
            STAMPS.put(name, seen.get(name));
            try {
                List<Emote> parsed;
                if (name.toLowerCase(Locale.ROOT).endsWith(".emotecraft")) {
                    // Binary Emotecraft files.
                    parsed = List.of(EmotecraftBinary.read(baseName(name), Files.readAllBytes(dir.resolve(name))));
                } else try (var reader = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
                    parsed = parse(baseName(name), JsonParser.parseReader(reader));
                }
                // A file that parses but has no usable animation is reported as broken rather than
                // silently listing nothing.
                if (parsed.isEmpty()) throw new IllegalArgumentException("no animation found");
                for (Emote emote : parsed) EMOTES.put(emote.id, emote);
            } catch (Exception e) {
                BROKEN.put(name, e.getMessage() == null ? e.toString() : e.getMessage());
                JustReplay.LOGGER.warn("Emote file {} cannot be read: {}", name, e.toString());
            }
        }
    }

    /** Drops the animations of a file and the "file cannot be read" entry tied to it. */
    private static void forgetFile(String name) {
        BROKEN.remove(name);
        String base = baseName(name);
        // Matching by base name and the ":" prefix drops every animation that the file
        // contributed.
        EMOTES.keySet().removeIf(id -> id.equals(base) || id.startsWith(base + ":"));
    }

    /** The file name without its extension: the shared emote id prefix. */
    private static String baseName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return name.substring(0, name.length() - 5);
        if (lower.endsWith(".emotecraft")) return name.substring(0, name.length() - 11);
        return name;
    }

    /**
     * Parses one JSON file into its animations, in the format it is written in —
     * Blockbench ({@code animations}) or Emotecraft ({@code emote}).
     */
    public static List<Emote> parse(String base, JsonElement root) {
        List<Emote> out = new ArrayList<>();
        if (!root.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
        JsonObject obj = root.getAsJsonObject();
        if (obj.has("animations") && obj.get("animations").isJsonObject()) {
            JsonObject animations = obj.getAsJsonObject("animations");
            for (Map.Entry<String, JsonElement> entry : animations.entrySet())
                if (entry.getValue().isJsonObject())
                    out.add(parseBedrock(base + ":" + entry.getKey(), entry.getValue().getAsJsonObject()));
        } else if (obj.has("emote") && obj.get("emote").isJsonObject()) {
            out.add(parseEmotecraft(base, obj.getAsJsonObject("emote")));
        } else {
            throw new IllegalArgumentException("neither \"animations\" (Blockbench) nor \"emote\" (Emotecraft)");
        }
        return out;
    }

    // ------------------------------------------------------------------
    //  Bedrock / Blockbench
    // ------------------------------------------------------------------

    private static Bone bone(String name) {
        // Underscores, spaces and case are ignored, so "Right_Arm", "right arm" and "rightarm" all
        // resolve to RIGHT_ARM.
        return switch (name.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "")) {
            case "head" -> Bone.HEAD;
            case "body", "torso", "chest" -> Bone.BODY;
            case "rightarm", "armright" -> Bone.RIGHT_ARM;
            case "leftarm", "armleft" -> Bone.LEFT_ARM;
            case "rightleg", "legright" -> Bone.RIGHT_LEG;
            case "leftleg", "legleft" -> Bone.LEFT_LEG;
            default -> null;
        };
    }

    private static Emote parseBedrock(String id, JsonObject anim) {
        Emote emote = new Emote(id);
        JsonElement loop = anim.get("loop");
        if (loop != null && loop.isJsonPrimitive()) {
            String v = loop.getAsString();
            // Only the strings "true" and "hold_on_last_frame" count; any other loop value leaves
            // the emote neither looping nor holding.
            emote.loop = v.equalsIgnoreCase("true");
            emote.hold = v.equalsIgnoreCase("hold_on_last_frame");
        }
        double max = 0;
        if (anim.has("bones") && anim.get("bones").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : anim.getAsJsonObject("bones").entrySet()) {
                Bone bone = bone(entry.getKey());
                if (bone == null || !entry.getValue().isJsonObject()) continue;
                JsonObject b = entry.getValue().getAsJsonObject();
                // Bedrock and Minecraft axes differ: X and Y are flipped, Z carries over.
                max = Math.max(max, bedrockChannel(emote, bone, b.get("rotation"), 0,
                        new double[] { -1, -1, 1 }, true));
                max = Math.max(max, bedrockChannel(emote, bone, b.get("position"), 3,
                        new double[] { -1, -1, 1 }, false));
            }
        }
        // animation_length is in seconds, so 1.5 becomes 30 ticks. Without it, or when it is 0 or
        // negative, the last key time is used, with at least 1.
        emote.length = anim.has("animation_length") ? anim.get("animation_length").getAsDouble() * 20 : max;
        if (emote.length <= 0) emote.length = Math.max(1, max);
        return emote;
    }

    /**
     * Parses one Bedrock rotation or position entry into the three channels
     * starting at {@code first}; returns the time of its last key (ticks).
     */
    private static double bedrockChannel(Emote emote, Bone bone, JsonElement el, int first,
                                         double[] sign, boolean radians) {
        if (el == null || el.isJsonNull()) return 0;
        List<List<Key>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        double last = 0;
        // An object without "pre"/"post"/"vector" is a map of time → keyframe;
        // anything else is a single keyframe at time 0.
        if (el.isJsonObject() && !el.getAsJsonObject().has("pre")
                && !el.getAsJsonObject().has("post") && !el.getAsJsonObject().has("vector")) {
            for (Map.Entry<String, JsonElement> entry : el.getAsJsonObject().entrySet()) {
                double t;
                // Time keys are seconds; "0.5" becomes 10 ticks. Non-numeric keys are skipped.
                try { t = Double.parseDouble(entry.getKey().trim()) * 20; }
                catch (NumberFormatException e) { continue; }
                addBedrockKey(axes, t, entry.getValue(), sign, radians);
                last = Math.max(last, t);
            }
        } else {
            addBedrockKey(axes, 0, el, sign, radians);
        }
        for (int i = 0; i < 3; i++) {
            List<Key> keys = axes.get(i);
            keys.sort((a, b) -> Double.compare(a.t, b.t));
            // Each call replaces the three channels, so when a bone appears under two aliases, the
            // later entry wins.
            emote.keys[bone.ordinal()][first + i] = keys.toArray(new Key[0]);
        }
        return last;
    }

    private static void addBedrockKey(List<List<Key>> axes, double t, JsonElement value,
                                      double[] sign, boolean radians) {
        double[] pre, post;
        int mode = 0;
        if (value.isJsonObject()) {
            JsonObject o = value.getAsJsonObject();
            if (o.has("vector")) pre = post = vector(o.get("vector"));
            else {
                // A key with only "pre" or only "post" uses that same vector on both sides, so
                // there is no jump at the key.
                post = vector(o.has("post") ? o.get("post") : o.get("pre"));
                pre = vector(o.has("pre") ? o.get("pre") : o.get("post"));
            }
            if (o.has("lerp_mode")) {
                String m = o.get("lerp_mode").getAsString();
                mode = m.equalsIgnoreCase("catmullrom") ? 1 : m.equalsIgnoreCase("step") ? 2 : 0;
            }
        } else pre = post = vector(value);
        double unit = radians ? Mth.DEG_TO_RAD : 1;
        for (int i = 0; i < 3; i++)
            axes.get(i).add(new Key(t, pre[i] * sign[i] * unit, post[i] * sign[i] * unit, mode));
    }

    private static double[] vector(JsonElement el) {
        double[] v = new double[3];
        if (el == null || el.isJsonNull()) return v;
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            // A short array leaves the missing axes at 0; a single number is spread over all three
            // axes.
            for (int i = 0; i < 3 && i < a.size(); i++) v[i] = number(a.get(i));
        } else if (el.isJsonPrimitive()) {
            double n = number(el);
            v[0] = v[1] = v[2] = n;
        }
        return v;
    }

    /** A number, also read from a numeric string; anything unreadable (such as molang expressions) is 0. */
    private static double number(JsonElement el) {
        try {
            return el.getAsJsonPrimitive().isNumber() ? el.getAsDouble()
                    : Double.parseDouble(el.getAsString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    //  Emotecraft
    // ------------------------------------------------------------------

    /**
     * Emotecraft bodyparts: {@code body} is the whole-body {@link #WHOLE} part;
     * the other names map to the skeleton bones in the {@link Bone} order
     * ({@code -1} if unknown).
     */
    static int emotecraftPart(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("body")) return WHOLE;
        Bone bone = bone(n);
        return bone == null ? -1 : bone.ordinal();
    }

    /** This class's easing code for a binary file's easing id ({@code -1} if unknown). */
    static int binaryEase(int id) {
        // Binary id 0 is linear and id 1 is constant (step, code 2); ids above 13 or below 0 are
        // unknown.
        if (id == 0) return 0;
        if (id == 1) return 2;
        if (id < 2 || id > 13) return -1;
        // File ids 2..13: groups of three (in, out, in-out) per shape; the
        // file's second and third groups are swapped against the code order.
        int fileShape = (id - 2) / 3, kind = (id - 2) % 3;
        // For example, id 5 gives file shape 1 and kind 0, which is swapped to shape 2 and yields
        // code 9 (cubic in); id 13 gives code 14 (quart in-out).
        int shape = fileShape == 1 ? 2 : fileShape == 2 ? 1 : fileShape;
        // Code side: shape-major, kind-minor  → 3 + shape*3 + kind.
        return 3 + shape * 3 + kind;
    }

    /** This class's easing code for an Emotecraft easing name. */
    private static int easing(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.equals("CONSTANT")) return 2;
        // SINE 0, QUAD 1, CUBIC 2, QUART 3 — any other shape falls back to linear.
        int shape;
        if (n.contains("SINE")) shape = 0;
        else if (n.contains("QUAD")) shape = 1;
        else if (n.contains("CUBIC")) shape = 2;
        else if (n.contains("QUART")) shape = 3;
        else shape = -1;
        if (shape < 0) return 0;
        // EASEINOUT shares the IN prefix, so it is tested first.
        int kind = n.startsWith("EASEINOUT") ? 2 : n.startsWith("EASEOUT") ? 1
                : n.startsWith("EASEIN") ? 0 : -1;
        if (kind < 0) return 0;           // unknown kind → linear
        return 3 + shape * 3 + kind;      // the eased codes start at 3
    }

    /** Eased progress for a code from 3 up: shape + kind (in, out, in-out). */
    private static double ease(int mode, double x) {
        // Codes 3..14: code 3 is sine in and code 14 is quart in-out. Any shape above 2 is treated
        // as quart.
        int shape = (mode - 3) / 3, kind = (mode - 3) % 3;
        DoubleUnaryOperator in = switch (shape) {
            case 0 -> v -> 1 - Math.cos(v * Math.PI / 2);
            case 1 -> v -> v * v;
            case 2 -> v -> v * v * v;
            default -> v -> v * v * v * v;
        };
        return switch (kind) {
            case 0 -> in.applyAsDouble(x);
            case 1 -> 1 - in.applyAsDouble(1 - x);
            // In-out runs the in-curve twice at half height. For example, quad at x = 0.25 gives
            // (0.5²)/2 = 0.125, and x = 0.5 gives exactly 0.5.
            default -> x < 0.5 ? in.applyAsDouble(x * 2) / 2 : 1 - in.applyAsDouble((1 - x) * 2) / 2;
        };
    }

    private static Emote parseEmotecraft(String id, JsonObject e) {
        Emote emote = new Emote(id);
        int begin = e.has("beginTick") ? e.get("beginTick").getAsInt() : 0;
        int end = e.has("endTick") ? e.get("endTick").getAsInt() : 0;
        emote.loop = e.has("isLoop") && e.get("isLoop").getAsString().equalsIgnoreCase("true");
        // Without a returnTick, a loop restarts at beginTick.
        emote.loopStart = e.has("returnTick") ? e.get("returnTick").getAsInt() : begin;
        boolean degrees = e.has("degrees") && e.get("degrees").getAsBoolean();

        // The channel key is part * 6 + channel; for example, the whole body (part 6) with yaw
        // maps to 37.
        Map<Integer, List<Key>> channels = new HashMap<>(); // part*6 + channel
        int last = 0;
        if (e.has("moves") && e.get("moves").isJsonArray()) for (JsonElement m : e.getAsJsonArray("moves")) {
            if (!m.isJsonObject()) continue;
            JsonObject move = m.getAsJsonObject();
            int tick = move.has("tick") ? move.get("tick").getAsInt() : 0;
            int mode = move.has("easing") ? easing(move.get("easing").getAsString()) : 0;
            last = Math.max(last, tick);
            for (Map.Entry<String, JsonElement> part : move.entrySet()) {
                int bone = emotecraftPart(part.getKey());
                if (bone < 0 || !part.getValue().isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> axis : part.getValue().getAsJsonObject().entrySet()) {
                    int ch = switch (axis.getKey()) {
                        case "pitch" -> 0;
                        case "yaw" -> 1;
                        case "roll" -> 2;
                        case "x" -> 3;
                        case "y" -> 4;
                        case "z" -> 5;
                        default -> -1;
                    };
                    if (ch < 0) continue;
                    double v = number(axis.getValue());
                    // Rotations are in radians unless the file says degrees.
                    if (ch < 3 && degrees) v *= Mth.DEG_TO_RAD;
                    channels.computeIfAbsent(bone * CHANNELS + ch, k -> new ArrayList<>())
                            .add(new Key(tick, v, v, mode));
                }
            }
        }
        fillEmotecraft(emote, channels, begin, end, last);
        return emote;
    }

    /**
     * Builds the per-channel keys of an Emotecraft emote from sparse moves:
     * skeleton positions made relative to the bone's rest, a flat zero key at
     * the beginning when the first move comes later, and — for a looping
     * emote — a closing key at the end holding the {@code returnTick} value,
     * so the loop slides back instead of snapping.
     */
    static void fillEmotecraft(Emote emote, Map<Integer, List<Key>> channels, int begin, int end, int last) {
        // The length is at least 1 tick, even when the emote has no moves or no end tick.
        emote.length = Math.max(1, Math.max(end, last));
        for (Map.Entry<Integer, List<Key>> entry : channels.entrySet()) {
            List<Key> keys = entry.getValue();
            if (keys.isEmpty()) continue;
            int bone = entry.getKey() / CHANNELS, channel = entry.getKey() % CHANNELS;
            // Only skeleton x/y/z are shifted. Rotations and the whole-body row (bone 6) keep
            // their values, since apply adds REST back only to the six skeleton parts.
            if (bone < Bone.values().length && channel >= 3) { // x/y/z: offsets from the bone's rest
                double rest = REST[bone][channel - 3];
                keys.replaceAll(k -> new Key(k.t, k.pre - rest, k.post - rest, k.mode));
            }
            keys.sort((a, b) -> Double.compare(a.t, b.t));
            // A channel first moved after begin starts from a neutral key at begin, so it eases in
            // from rest rather than holding its first value from tick 0.
            if (keys.get(0).t > begin) keys.add(0, new Key(begin, 0, 0, 0));
            if (emote.loop && keys.get(keys.size() - 1).t < emote.length) {
                Key[] arr = keys.toArray(new Key[0]);
                // The closing value is sampled from the finished keys, including the inserted
                // begin key, so wrapping back to loopStart sees the same value.
                double back = value(arr, emote.loopStart);
                keys.add(new Key(emote.length, back, back, 0));
            }
            emote.keys[entry.getKey() / CHANNELS][entry.getKey() % CHANNELS] = keys.toArray(new Key[0]);
        }
    }

    // ------------------------------------------------------------------
    //  Construction — the .emotecraft reader builds emotes from its binary
    // ------------------------------------------------------------------

    /** A single-value key, for emote construction from another format. */
    static Key key(double t, double value, int mode) { return new Key(t, value, value, mode); }

    /** An empty emote, to fill channel by channel. */
    static Emote newEmote(String id, String name, boolean loop, double loopStart) {
        Emote e = new Emote(id);
        e.name = name;
        e.loop = loop;
        e.loopStart = loopStart;
        return e;
    }

    // The skeleton rest positions: sampled position channels are offsets from these.
    private static final float[][] REST = {
            {  0,  0,  0 },   // HEAD
            {  0,  0,  0 },   // BODY
            { -5,  2,  0 },   // RIGHT_ARM
            {  5,  2,  0 },   // LEFT_ARM
            { -1.9f, 12, 0 }, // RIGHT_LEG
            {  1.9f, 12, 0 }, // LEFT_LEG
    };

    // ------------------------------------------------------------------
    //  Sampling + application
    // ------------------------------------------------------------------

    /**
     * The emote pose at {@code ticks}: {@code [0..5]} the skeleton (radians /
     * model units, {@code NaN} = untouched) and {@link #WHOLE_ROW} the whole body.
     * Non-looping emotes hold their last frame then drain to nothing over
     * {@value #RETURN_TICKS} ticks — the weight rides at {@link #WEIGHT_ROW}
     * channel 0 — so they never snap off; {@code "hold"} emotes keep their
     * last frame at full weight.
     */
    public static double[][] sample(Emote emote, double ticks) {
        // Negative ticks clamp to the start. The weight stays 1 unless a non-looping emote has run
        // past its end.
        double t = Math.max(0, ticks), weight = 1;
        if (emote.loop && t > emote.length) {
            // When returnTick equals the length the span would be 0; flooring it at 0.001 keeps
            // the modulo defined.
            double span = Math.max(0.001, emote.length - emote.loopStart);
            // For example, with loopStart 10 and length 30, t = 35 wraps to 10 + 25 % 20 = 15.
            t = emote.loopStart + (t - emote.loopStart) % span; // loops seamlessly
        } else if (t > emote.length) {
            // Weight falls linearly over RETURN_TICKS: 2 ticks past the end gives 0.5, and 4 or
            // more gives 0, at which point apply does nothing.
            if (!emote.hold) weight = Math.max(0, 1 - (t - emote.length) / RETURN_TICKS); // drains to nothing
            t = emote.length; // holds the last frame meanwhile
        }
        return pose(emote, t, weight);
    }

    /** {@link #sample} confined to the segment [{@code from}, {@code to}) — {@code to} < 0 is the emote's end. */
    public static double[][] sample(Emote emote, double ticks, double from, double to) {
        // The segment is clamped into [0, length], so from > length collapses to the end frame.
        double end = to < 0 ? emote.length : Math.min(to, emote.length), start = Math.max(0, Math.min(from, end));
        if (start <= 0 && end >= emote.length) return sample(emote, ticks); // the whole emote
        // Here ticks count from the segment start, not from the emote start.
        double t = start + Math.max(0, ticks), weight = 1;
        if (t > end) {
            if (emote.loop) t = start + (t - start) % Math.max(0.001, end - start); // the segment loops
            else {
                if (!emote.hold) weight = Math.max(0, 1 - (t - end) / RETURN_TICKS); // drains to nothing
                t = end; // holds the last frame
            }
        }
        return pose(emote, t, weight);
    }

    private static double[][] pose(Emote emote, double t, double weight) {
        // Eight rows: 0..5 skeleton, 6 the weight, 7 the whole body. The key row WHOLE (6) is
        // moved to WHOLE_ROW (7) because row 6 of the pose holds the weight.
        double[][] pose = new double[WHOLE_ROW + 1][CHANNELS];
        pose[WEIGHT_ROW][0] = weight;
        for (int b = 0; b <= WHOLE; b++) {
            double[] row = pose[b == WHOLE ? WHOLE_ROW : b];
            for (int c = 0; c < CHANNELS; c++) {
                Key[] keys = emote.keys[b][c];
                // A channel with no keys gives NaN so that apply leaves that part of the model as
                // it is.
                row[c] = keys == null || keys.length == 0 ? Double.NaN : value(keys, t);
            }
        }
        return pose;
    }

    private static double value(Key[] keys, double t) {
        // Before or at the first key the incoming value counts; past the last key the outgoing
        // value counts. Keys must be sorted by time, which both parsers ensure.
        if (t <= keys[0].t) return keys[0].pre;
        int i = 0;
        while (i + 1 < keys.length && keys[i + 1].t <= t) i++;
        if (i + 1 >= keys.length) return keys[i].post;
        Key a = keys[i], b = keys[i + 1];
        // Two keys at the same tick would divide by zero, so the gap is floored at 1e-6 and x
        // becomes large or 0 rather than NaN.
        double x = (t - a.t) / Math.max(1e-6, b.t - a.t);
        // Catmullrom on either key wins; otherwise the later key's step or
        // easing owns the segment, and a linear later key falls back to the
        // outgoing key's mode.
        int mode = a.mode == 1 || b.mode == 1 ? 1 : b.mode >= 2 ? b.mode : a.mode;
        if (mode == 2) return a.post;                              // step / constant
        if (mode == 1) {                                           // catmullrom
            // At the ends of the track the missing neighbour is replaced by the segment's own
            // endpoint, so the curve does not overshoot there.
            double p0 = i > 0 ? keys[i - 1].post : a.post;
            double p3 = i + 2 < keys.length ? keys[i + 2].pre : b.pre;
            return catmull(p0, a.post, b.pre, p3, x);
        }
        if (mode >= 3) x = ease(mode, x);                          // sine/quad/cubic/quart
        return a.post + (b.pre - a.post) * x;
    }

    /**
     * Catmull-Rom at tension 0.5: x = 0 gives p1 and x = 1 gives p2, so the curve passes through
     * both keys.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double x) {
        double x2 = x * x, x3 = x2 * x;
        return 0.5 * (2 * p1 + (-p0 + p2) * x + (2 * p0 - 5 * p1 + 4 * p2 - p3) * x2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * x3);
    }

    /**
     * Applies a sampled pose to a humanoid model: per channel, a non-{@code NaN}
     * value is blended over the part's current value by the pose's weight
     * (positions relative to the bone's rest), {@code NaN} leaves it untouched.
     * Call after the base pose is set.
     */
    public static void apply(HumanoidModel<?> model, double[][] pose) {
        // The weight is the blend factor for each channel: 1 overwrites the current value, and 0.5
        // lands halfway between it and the emote value.
        float w = (float) pose[WEIGHT_ROW][0];
        if (w <= 0) return;
        ModelPart[] parts = { model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg };
        for (int b = 0; b < parts.length; b++) {
            ModelPart part = parts[b];
            double[] v = pose[b];
            if (!Double.isNaN(v[0])) part.xRot = Mth.lerp(w, part.xRot, (float) v[0]);
            if (!Double.isNaN(v[1])) part.yRot = Mth.lerp(w, part.yRot, (float) v[1]);
            if (!Double.isNaN(v[2])) part.zRot = Mth.lerp(w, part.zRot, (float) v[2]);
            // The sampled x/y/z are offsets from REST, so the rest value is added back here; for
            // example, a right arm offset y of 1 puts part.y at 3.
            if (!Double.isNaN(v[3])) part.x = Mth.lerp(w, part.x, REST[b][0] + (float) v[3]);
            if (!Double.isNaN(v[4])) part.y = Mth.lerp(w, part.y, REST[b][1] + (float) v[4]);
            if (!Double.isNaN(v[5])) part.z = Mth.lerp(w, part.z, REST[b][2] + (float) v[5]);
        }
    }

    /**
     * Applies a sampled pose's whole-body channels to the stack, scaled by the
     * pose's weight: the offsets (model units, 16 per block) move the body,
     * and the rotations turn it around a point one block above the offset
     * origin, with yaw and pitch negated.
     */
    public static void applyWholeBody(PoseStack stack, double[][] pose) {
        float w = (float) pose[WEIGHT_ROW][0];
        double[] v = pose[WHOLE_ROW];
        if (w <= 0) return;
        // NaN channels count as 0, and every value is scaled by the weight, so the body fades back
        // to its place as the emote drains.
        float x = part(v[3], w), y = part(v[4], w), z = part(v[5], w);
        float pitch = part(v[0], w), yaw = part(v[1], w), roll = part(v[2], w);
        // A pose with no whole-body movement leaves the stack untouched.
        if (x == 0 && y == 0 && z == 0 && pitch == 0 && yaw == 0 && roll == 0) return;
        // 16 model units make one block, so y = 16 moves the body down one block. The extra +1
        // here and the -1 at the end make the rotations pivot one block above the origin.
        stack.translate(-x / 16f, -y / 16f + 1, z / 16f);
        // The rotation order is roll, then yaw, then pitch; changing it changes the result
        // whenever more than one axis is set.
        if (roll != 0) stack.mulPose(Axis.ZP.rotation(roll));
        if (yaw != 0) stack.mulPose(Axis.YP.rotation(-yaw));
        if (pitch != 0) stack.mulPose(Axis.XP.rotation(-pitch));
        stack.translate(0, -1, 0);
    }

    private static float part(double value, float w) {
        return Double.isNaN(value) ? 0 : (float) value * w;
    }
}
