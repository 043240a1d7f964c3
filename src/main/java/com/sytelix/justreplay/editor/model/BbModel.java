package com.sytelix.justreplay.editor.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytelix.justreplay.editor.Interpolation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A Blockbench {@code .bbmodel} file, parsed eagerly.
 *
 * <p>The {@code "outliner"} mixes cube uuid strings (root-level loose cubes) and nested group
 * objects; a {@code "groups"} array, when present, supplies the group properties by uuid.
 * Faces reference textures by index or by uuid, and box-uv cubes get explicit per-face UVs
 * computed from {@code uv_offset} at load.
 */
public final class BbModel {

    /** Face order used by {@link Cube#faces}. */
    public static final String[] FACES = {"north", "east", "south", "west", "up", "down"};

    public final String name;
    public final List<Bone> roots = new ArrayList<>();
    /** Cubes outside any group. */
    public final List<Cube> looseCubes = new ArrayList<>();
    public final List<Texture> textures = new ArrayList<>();
    /**
     * Keyed by animation name, in file order.
     */
    public final Map<String, Animation> animations = new LinkedHashMap<>();

    private BbModel(String name) {
        this.name = name;
    }

    public static final class Texture {
        /** PNG bytes ({@code source} data URI or a file found beside the model), or null. */
        public byte[] png;
        /**
         * read() replaces this with the model resolution or the texture's own uv_width.
         */
        public float uvWidth = 16;
        public float uvHeight = 16;
        public String name = "";
    }

    /** One bone: rotation pivot plus its own geometry and its child bones. */
    public static final class Bone {
        public String uuid = "";
        public String name = "";
        /** The pivot, in Blockbench coordinates. */
        public float[] origin = new float[3];
        public float[] rotation = new float[3];
        /** The bone is named {@code head}. */
        public boolean isHead;
        public final List<Bone> children = new ArrayList<>();
        public final List<Cube> cubes = new ArrayList<>();
    }

    /** A box element, corners and rotation in Blockbench coordinates. */
    public static final class Cube {
        public float[] from = new float[3];
        public float[] to = new float[3];
        public float[] origin = new float[3];
        public float[] rotation = new float[3];
        /** Per {@link #FACES} index; null = face not drawn. */
        public final Face[] faces = new Face[6];
    }

    /** Per-face UV in the texture's own pixel space. */
    public static final class Face {
        public float u1, v1, u2, v2;
        /**
         * Index into textures; a face stored on a cube always has a non-negative one.
         */
        public int texture = -1;
        /** Number of 90-degree steps (0..3). */
        public int rotation;
    }

    public static final class Animation {
        public String name = "";
        public String loop = "once"; // "once" | "hold" | "loop"
        /** Declared length in seconds; 0 means no declared length. */
        public double length;
        public final Map<String, BoneAnimation> bones = new HashMap<>();

        /**
         * The local time to sample at, given the absolute seconds elapsed since the animation
         * started, or -1 when the animation has finished and its effect should be dropped.
         */
        public double localTime(double seconds, String loopOverride) {
            // A null or blank override keeps the file's own loop mode.
            String mode = loopOverride != null && !loopOverride.isBlank() ? loopOverride : loop;
            if (seconds < 0) return 0;
            if (length <= 0) return seconds; // no declared length: never finishes
            // Example with length 2: at 5 s, loop gives 1, hold gives 2 and once gives -1. At
            // exactly 2 s, once still returns 2. Any mode other than loop or hold behaves like
            // once.
            return switch (mode) {
                case "loop" -> seconds % length;
                case "hold" -> Math.min(seconds, length);
                default -> seconds > length ? -1 : seconds;
            };
        }
    }

    public static final class BoneAnimation {
        public final Channel rotation = new Channel();
        public final Channel position = new Channel();
        public final Channel scale = new Channel();
    }

    /** One channel: vector-valued keyframes sorted by time. */
    public static final class Channel {
        public final List<Keyframe> keys = new ArrayList<>();

        /** The channel value at {@code time}, or null when it has no keyframes. */
        public double[] sample(double time) {
            int n = keys.size();
            if (n == 0) return null;
            Keyframe first = keys.get(0);
            // Before the first key, that key's pre value holds; after the last key, its post value
            // holds. A channel with one key is constant.
            if (n == 1 || time <= first.time) return eval(first.pre, time);
            Keyframe last = keys.get(n - 1);
            if (time >= last.time) return eval(last.post, time);
            int i = 0;
            while (i < n - 2 && time >= keys.get(i + 1).time) i++;
            Keyframe k1 = keys.get(i);
            Keyframe k2 = keys.get(i + 1);
            // Step holds k1's post value across the whole segment and ignores k2.
            if ("step".equals(k1.interpolation)) return eval(k1.post, time);
            double span = k2.time - k1.time;
            // Two keys at the same time give span 0, so t is 0 and k1's post value wins. Example:
            // keys at 0 (value 0) and 2 (value 10), sampled at 0.5, give t = 0.25 and 2.5 on the
            // linear path.
            double t = span > 0 ? (time - k1.time) / span : 0;
            double[] v1 = eval(k1.post, time);
            double[] v2 = eval(k2.pre, time);
            double[] out = new double[3];
            // If either key is catmullrom, the whole segment uses it, so a linear key next to a
            // smooth one still curves.
            boolean catmullrom = "catmullrom".equals(k1.interpolation) || "catmullrom".equals(k2.interpolation);
            if (catmullrom) {
                // The outer control points come from the neighbouring keyframes (clamped at the ends).
                double[] p0 = eval(keys.get(Math.max(0, i - 1)).post, time);
                double[] p3 = eval(keys.get(Math.min(n - 1, i + 2)).pre, time);
                for (int c = 0; c < 3; c++) out[c] = Interpolation.catmullRom(p0[c], v1[c], v2[c], p3[c], t);
            } else {
                for (int c = 0; c < 3; c++) out[c] = v1[c] + (v2[c] - v1[c]) * t;
            }
            return out;
        }

        /**
         * Each call allocates a fresh array, so callers may keep or change the result.
         */
        private static double[] eval(Molang.Expr[] v, double time) {
            return new double[]{v[0].eval(time), v[1].eval(time), v[2].eval(time)};
        }
    }

    /** A keyframe: {@code post} is the same as {@code pre} when only one data point is given. */
    public static final class Keyframe {
        public double time;
        public String interpolation = "linear";
        public Molang.Expr[] pre;
        public Molang.Expr[] post;
    }

    public static BbModel read(Path file, Consumer<String> warn) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String fileName = file.getFileName().toString();
        BbModel model = new BbModel(str(root, "name", fileName));

        // Java block models are shifted back by 8 on X and Z so the model's centre is the origin.
        JsonObject meta = obj(root, "meta");
        String format = meta == null ? "" : str(meta, "model_format", "");
        // Example: a java_block cube spanning 0 to 16 on X becomes -8 to 8. Y is never shifted.
        float shift = "java_block".equals(format) ? -8f : 0f;
        boolean metaBoxUv = meta != null && bool(meta, "box_uv", false);

        float resW = 16, resH = 16;
        JsonObject res = obj(root, "resolution");
        if (res != null) {
            resW = num(res, "width", 16);
            resH = num(res, "height", 16);
        }

        // Textures: indices are positional; faces may also reference them by uuid.
        Map<String, Integer> texByUuid = new HashMap<>();
        JsonArray texArr = arr(root, "textures");
        if (texArr != null) {
            for (JsonElement e : texArr) {
                Texture t = new Texture();
                t.uvWidth = resW;
                t.uvHeight = resH;
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    t.name = str(o, "name", "");
                    t.uvWidth = num(o, "uv_width", resW);
                    t.uvHeight = num(o, "uv_height", resH);
                    t.png = readTexture(o, file.getParent(), warn);
                    // The texture's index is its position, read before it is added. Without a
                    // uuid, it is keyed "#" plus that index.
                    texByUuid.put(str(o, "uuid", "#" + model.textures.size()), model.textures.size());
                }
                // Non-object entries still take a slot, so numeric face indices stay aligned with
                // file order.
                model.textures.add(t);
            }
        }

        // Elements: everything but cubes is unsupported, and so is anything exported off.
        Map<String, Cube> cubeByUuid = new LinkedHashMap<>();
        JsonArray elements = arr(root, "elements");
        int skipped = 0;
        if (elements != null) {
            for (JsonElement e : elements) {
                if (!e.isJsonObject()) continue;
                JsonObject el = e.getAsJsonObject();
                String type = str(el, "type", "cube");
                if (!"cube".equals(type)) {
                    skipped++;
                    continue;
                }
                // Hidden or non-exported cubes never enter cubeByUuid. Outliner references to them
                // are ignored and are not counted as skipped.
                if (!bool(el, "visibility", true) || !bool(el, "export", true)) continue;
                Cube c = parseCube(el, shift, metaBoxUv || bool(el, "box_uv", false), texByUuid);
                // A cube without a uuid is keyed "#" plus its position. The outliner lists cubes
                // by uuid, so such cubes are drawn only when there is no outliner.
                cubeByUuid.put(str(el, "uuid", "#" + cubeByUuid.size()), c);
            }
        }
        if (skipped > 0) warn.accept(skipped + " mesh or non cube element(s) are not supported and were skipped");

        // Tree: the outliner holds group objects and loose cube uuid strings; a "groups"
        // array, when present, supplies each group's properties by uuid.
        Map<String, JsonObject> groupByUuid = new HashMap<>();
        JsonArray groups = arr(root, "groups");
        if (groups != null) {
            for (JsonElement e : groups) {
                if (e.isJsonObject()) groupByUuid.put(str(e.getAsJsonObject(), "uuid", ""), e.getAsJsonObject());
            }
        }
        // A cube can be listed more than once in the outliner; tracking the first placement
        // guarantees every cube draws exactly once.
        Set<Cube> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        JsonArray out = arr(root, "outliner");
        if (out != null) {
            for (JsonElement e : out) {
                if (e.isJsonPrimitive()) {
                    Cube c = cubeByUuid.get(e.getAsString());
                    if (c != null && placed.add(c)) model.looseCubes.add(c);
                } else if (e.isJsonObject()) {
                    Bone b = parseBone(e.getAsJsonObject(), groupByUuid, cubeByUuid, placed, shift, 0);
                    if (b != null) model.roots.add(b);
                }
            }
        }
        // Without an outliner every cube is loose.
        if (out == null) {
            for (Cube c : cubeByUuid.values()) model.looseCubes.add(c);
        }

        JsonArray animations = arr(root, "animations");
        if (animations != null) {
            int badExprs = 0;
            for (JsonElement e : animations) {
                if (!e.isJsonObject()) continue;
                JsonObject ao = e.getAsJsonObject();
                Animation a = new Animation();
                a.name = str(ao, "name", "animation" + model.animations.size());
                a.loop = str(ao, "loop", "once");
                a.length = num(ao, "length", 0);
                JsonObject animators = obj(ao, "animators");
                if (animators != null) {
                    for (var en : animators.entrySet()) {
                        if (!en.getValue().isJsonObject()) continue;
                        JsonObject an = en.getValue().getAsJsonObject();
                        // Animators of any type other than bone are ignored; a missing type counts
                        // as bone.
                        if (!"bone".equals(str(an, "type", "bone"))) continue;
                        BoneAnimation ba = new BoneAnimation();
                        JsonArray kfs = arr(an, "keyframes");
                        // An animator without a keyframes array adds no entry for its bone.
                        if (kfs == null) continue;
                        for (JsonElement k : kfs) {
                            if (!k.isJsonObject()) continue;
                            JsonObject ko = k.getAsJsonObject();
                            Channel ch = switch (str(ko, "channel", "")) {
                                case "rotation" -> ba.rotation;
                                case "position" -> ba.position;
                                case "scale" -> ba.scale;
                                default -> null;
                            };
                            JsonArray dp = arr(ko, "data_points");
                            if (ch == null || dp == null || dp.isEmpty()) continue;
                            Keyframe kf = new Keyframe();
                            kf.time = num(ko, "time", 0);
                            kf.interpolation = str(ko, "interpolation", "linear");
                            // Missing or bad components default to 1 for scale, so a partial scale
                            // key does not collapse the bone. For rotation and position they
                            // default to 0.
                            double missing = (ch == ba.scale) ? 1 : 0;
                            int[] bad = new int[1];
                            kf.pre = vector(dp.get(0), missing, bad);
                            // With a single data point, post is the same array as pre.
                            kf.post = dp.size() > 1 ? vector(dp.get(1), missing, bad) : kf.pre;
                            badExprs += bad[0];
                            ch.keys.add(kf);
                        }
                        // List.sort is stable, so keyframes sharing a time keep their file order.
                        // sample() depends on this ordering.
                        ba.rotation.keys.sort(Comparator.comparingDouble(a2 -> a2.time));
                        ba.position.keys.sort(Comparator.comparingDouble(a2 -> a2.time));
                        ba.scale.keys.sort(Comparator.comparingDouble(a2 -> a2.time));
                        // Keyed by the animator's JSON key, not by the bone name.
                        a.bones.put(en.getKey(), ba);
                    }
                }
                // A later animation with the same name replaces the earlier one, and keeps the
                // earlier one's position in the map.
                model.animations.put(a.name, a);
            }
            if (badExprs > 0) {
                warn.accept(badExprs + " keyframe value(s) use unsupported expressions and play as 0");
            }
        }
        return model;
    }

    /** Animation by exact name, then case-insensitively; null when there is none. */
    public Animation animation(String name) {
        if (name == null || name.isBlank()) return null;
        Animation a = animations.get(name);
        if (a != null) return a;
        for (Animation x : animations.values()) {
            if (x.name.equalsIgnoreCase(name.trim())) return x;
        }
        return null;
    }

    /** Parses one bone and its descendants; null when the bone is hidden / not exported. */
    private static Bone parseBone(JsonObject node, Map<String, JsonObject> groupByUuid,
                                  Map<String, Cube> cubeByUuid, Set<Cube> placed, float shift, int depth) {
        // Past 64 levels, the subtree is dropped without a warning.
        if (depth > 64) return null; // malformed file guard
        Bone bone = new Bone();
        bone.uuid = str(node, "uuid", "");
        // Properties come from the groups entry with this uuid if there is one, else from the
        // outliner node itself. Children always come from the node.
        JsonObject props = groupByUuid.getOrDefault(bone.uuid, node);
        // Returning here skips the children, so cubes under a hidden group are never placed and
        // are not drawn.
        if (!bool(props, "visibility", true) || !bool(props, "export", true)) return null;
        bone.name = str(props, "name", str(node, "name", ""));
        // Compared case-insensitively, so "Head" also counts.
        bone.isHead = bone.name.toLowerCase(java.util.Locale.ROOT).equals("head");
        bone.origin = vec3(props, "origin", 0);
        // Only the pivot is shifted; rotation angles are left as they are.
        bone.origin[0] += shift;
        bone.origin[2] += shift;
        bone.rotation = vec3(props, "rotation", 0);

        JsonArray children = arr(node, "children");
        if (children != null) {
            for (JsonElement c : children) {
                if (c.isJsonPrimitive()) {
                    Cube cube = cubeByUuid.get(c.getAsString());
                    if (cube != null && placed.add(cube)) bone.cubes.add(cube);
                } else if (c.isJsonObject()) {
                    Bone child = parseBone(c.getAsJsonObject(), groupByUuid, cubeByUuid, placed, shift, depth + 1);
                    if (child != null) bone.children.add(child);
                }
            }
        }
        return bone;
    }

    private static Cube parseCube(JsonObject el, float shift, boolean boxUv, Map<String, Integer> texByUuid) {
        Cube cube = new Cube();
        cube.from = vec3(el, "from", 0);
        cube.to = vec3(el, "to", 0);
        cube.origin = vec3(el, "origin", 0);

        // Inflate grows the box symmetrically.
        float inflate = num(el, "inflate", 0);
        for (int i = 0; i < 3; i++) {
            // Corners are reordered so from holds the minimum. Example: from 4, to 0, inflate 0.5
            // gives from -0.5 and to 4.5.
            float lo = Math.min(cube.from[i], cube.to[i]) - inflate;
            float hi = Math.max(cube.from[i], cube.to[i]) + inflate;
            cube.from[i] = lo;
            cube.to[i] = hi;
        }
        cube.from[0] += shift;
        cube.to[0] += shift;
        cube.from[2] += shift;
        cube.to[2] += shift;
        cube.origin[0] += shift;
        cube.origin[2] += shift;

        // Rotation: a plain array, or an {angle, axis, origin} object.
        JsonElement rot = el.get("rotation");
        if (rot != null && rot.isJsonArray()) {
            cube.rotation = vec3(el, "rotation", 0);
        } else if (rot != null && rot.isJsonObject()) {
            JsonObject r = rot.getAsJsonObject();
            float angle = num(r, "angle", 0);
            int axis = switch (str(r, "axis", "y")) {
                case "x" -> 0;
                case "z" -> 2;
                default -> 1;
            };
            // The object form sets only one axis; the other two stay 0. An unrecognised axis falls
            // back to y.
            cube.rotation[axis] = angle;
            if (r.has("origin")) {
                // A rotation origin replaces the element origin and gets the same shift.
                cube.origin = vec3(r, "origin", 0);
                cube.origin[0] += shift;
                cube.origin[2] += shift;
            }
        }

        JsonObject faces = obj(el, "faces");
        // Sizes are taken after inflate; the shift cancels out in the difference.
        float sx = cube.to[0] - cube.from[0];
        float sy = cube.to[1] - cube.from[1];
        float sz = cube.to[2] - cube.from[2];
        // A missing uv_offset means 0,0. A two-element offset leaves the third slot 0, which boxUv
        // ignores.
        float[] boxUvOffset = vec3or2(el, "uv_offset");
        for (int i = 0; i < FACES.length; i++) {
            JsonObject f = faces == null ? null : obj(faces, FACES[i]);
            if (f == null) continue;
            JsonElement tex = f.get("texture");
            int texIdx = -1;
            if (tex != null && tex.isJsonPrimitive()) {
                if (tex.getAsJsonPrimitive().isNumber()) {
                    // A numeric index is used as given. A string is looked up by uuid, and an
                    // unknown uuid leaves the face undrawn.
                    texIdx = tex.getAsInt();
                } else if (tex.getAsJsonPrimitive().isString()) {
                    texIdx = texByUuid.getOrDefault(tex.getAsString(), -1);
                }
            }
            // No texture → not drawn.
            if (texIdx < 0) continue;

            Face face = new Face();
            face.texture = texIdx;
            // Degrees snap to the nearest quarter turn and wrap into 0..3: -90 gives 3, 270 gives
            // 3, and 45 rounds up to 1.
            face.rotation = Math.floorMod(Math.round(num(f, "rotation", 0) / 90f), 4);
            JsonArray uv = arr(f, "uv");
            // An explicit uv wins even on box-uv cubes; entries past the fourth are ignored.
            if (uv != null && uv.size() >= 4) {
                face.u1 = uv.get(0).getAsFloat();
                face.v1 = uv.get(1).getAsFloat();
                face.u2 = uv.get(2).getAsFloat();
                face.v2 = uv.get(3).getAsFloat();
            } else if (boxUv) {
                // Implicit box unwrap, converted to explicit per-face bounds from the
                // post-inflate element size.
                float[] b = boxUv(FACES[i], sx, sy, sz, boxUvOffset);
                face.u1 = b[0];
                face.v1 = b[1];
                face.u2 = b[2];
                face.v2 = b[3];
            } else {
                continue; // no UV and no box-uv fallback: nothing to sample
            }
            cube.faces[i] = face;
        }
        return cube;
    }

    /** The box-uv unwrap ("u v u2 v2"), per face, from {@code uv_offset}. */
    private static float[] boxUv(String face, float sx, float sy, float sz, float[] o) {
        // Example with offset 0,0 and size 4 x 6 x 2: north is {2, 2, 6, 8} and south is {8, 2,
        // 12, 8}. Up comes out as {6, 2, 2, 0} and down as {10, 0, 6, 2}, so those faces are
        // reversed by corner order alone.
        float u = o[0], v = o[1];
        return switch (face) {
            case "east" -> new float[]{u, v + sz, u + sz, v + sz + sy};
            case "north" -> new float[]{u + sz, v + sz, u + sz + sx, v + sz + sy};
            case "west" -> new float[]{u + sz + sx, v + sz, u + sz + sx + sz, v + sz + sy};
            case "south" -> new float[]{u + 2 * sz + sx, v + sz, u + 2 * sz + 2 * sx, v + sz + sy};
            case "up" -> new float[]{u + sz + sx, v + sz, u + sz, v};
            // Any face name not matched above, including "down", takes this layout.
            default -> new float[]{u + sz + 2 * sx, v, u + sz + sx, v + sz}; // down
        };
    }

    /**
     * Resolves a texture's PNG bytes: the embedded {@code source} data URI first, then a PNG
     * file from {@code relative_path} or {@code name} beside the model, then {@code path}.
     * Null when none of them can be read.
     */
    private static byte[] readTexture(JsonObject t, Path dir, Consumer<String> warn) {
        String source = str(t, "source", "");
        if (source.startsWith("data:")) {
            int comma = source.indexOf(',');
            // Only a base64 data URI is decoded here; any other data URI falls through to the file
            // candidates.
            if (comma > 0 && source.substring(0, comma).contains("base64")) {
                try {
                    // trim() only strips the ends, and the basic decoder throws on whitespace
                    // inside the payload.
                    return Base64.getDecoder().decode(source.substring(comma + 1).trim());
                } catch (IllegalArgumentException e) {
                    warn.accept("texture " + str(t, "name", "?") + " has invalid base64 data");
                    // Invalid base64 returns null at once, without trying the file candidates.
                    return null;
                }
            }
        }
        // Candidates are tried in this order: relative_path against the model's folder, then name
        // against it, then path as given.
        List<Path> candidates = new ArrayList<>();
        String relative = str(t, "relative_path", "");
        if (!relative.isEmpty() && dir != null) candidates.add(dir.resolve(relative));
        String name = str(t, "name", "");
        if (!name.isEmpty() && dir != null) candidates.add(dir.resolve(name));
        String absolute = str(t, "path", "");
        if (!absolute.isEmpty()) candidates.add(Path.of(absolute));
        for (Path p : candidates) {
            try {
                Path n = p.normalize();
                // Only regular files ending in .png, in any case, are read. Any error moves on to
                // the next candidate.
                if (n.getFileName() == null
                        || !n.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".png")
                        || !Files.isRegularFile(n)) continue;
                return Files.readAllBytes(n);
            } catch (Exception ignored) {
                // try the next candidate
            }
        }
        warn.accept("texture " + (name.isEmpty() ? "?" : name) + " is neither embedded nor found beside the model");
        return null;
    }

    private static Molang.Expr[] vector(JsonElement dp, double missing, int[] badExprs) {
        Molang.Expr[] out = new Molang.Expr[3];
        // A non-object data point gives every component the default.
        JsonObject o = dp.isJsonObject() ? dp.getAsJsonObject() : new JsonObject();
        String[] keys = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            JsonElement e = o.get(keys[i]);
            if (e == null || e.isJsonNull()) {
                out[i] = t -> missing;
                continue;
            }
            try {
                // Numbers become constants and strings are parsed as Molang; a blank string means
                // the default.
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                    double d = e.getAsDouble();
                    out[i] = t -> d;
                } else {
                    String s = e.getAsString();
                    out[i] = s.isBlank() ? (t -> missing) : Molang.parse(s);
                }
            } catch (RuntimeException ex) {
                badExprs[0]++;
                out[i] = t -> missing;
            }
        }
        return out;
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        try {
            // JSON null and nested values give the default; numbers and booleans come back as
            // their text.
            return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static float num(JsonObject o, String k, float def) {
        JsonElement e = o.get(k);
        try {
            // A non-numeric string makes getAsFloat throw, so the default is returned.
            return e != null && e.isJsonPrimitive() ? e.getAsFloat() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o.get(k);
        try {
            // Gson reads non-boolean primitives as text, so only "true" in any case counts as
            // true; 1 is false.
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static float[] vec3(JsonObject o, String k, float def) {
        float[] out = {def, def, def};
        JsonArray a = arr(o, k);
        if (a != null) {
            // Entries past the third are ignored; missing or non-numeric entries keep the default.
            for (int i = 0; i < Math.min(3, a.size()); i++) {
                try {
                    out[i] = a.get(i).getAsFloat();
                } catch (RuntimeException ignored) {
                    // keep the default for a non numeric entry
                }
            }
        }
        return out;
    }

    private static float[] vec3or2(JsonObject o, String k) {
        return vec3(o, k, 0f);
    }
}
