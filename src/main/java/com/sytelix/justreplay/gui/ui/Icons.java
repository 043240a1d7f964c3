/*
 * Rasterizes every Icon enum constant into one white RGBA atlas texture per requested pixel size,
 * with shape coverage stored only in alpha. atlas(px) serves atlases from a size-keyed cache and
 * calls build on a miss. build lays icons out by ordinal in an 8-column grid, evaluates each
 * icon's signed-distance function at every pixel centre, turns distance into antialiased alpha and
 * registers the image as a linearly filtered texture. Shapes are composed from stroke and fill
 * primitives plus combinators and are cached per icon. The stroke primitives read the shared
 * static hw each time they are evaluated, so build must set hw before it samples.
 */
package com.sytelix.justreplay.gui.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Procedural UI-glyph atlas. Every icon is a small signed-distance
 * function rasterized once per pixel size into a white texture whose
 * alpha carries the shape, so callers can tint it freely.
 */
public final class Icons {
    /** Icons per atlas row. */
    static final int COLUMNS = 8;

    /**
     * Keyed by pixel size, so each size is rasterized and registered with the texture manager only
     * once.
     */
    private static final Int2ObjectOpenHashMap<Atlas> ATLASES = new Int2ObjectOpenHashMap<>();
    /**
     * Indexed by Icon ordinal and filled lazily by shape(). The cached lambdas read hw when
     * evaluated, not when created, so a shape built for one atlas size still follows the stroke
     * width of a later size.
     */
    private static final Sdf[] SHAPES = new Sdf[Icon.values().length];

    /** Stroke half-width in icon space; recomputed per atlas. */
    private static float hw = 1f;

    /**
     * The texture id plus the whole atlas size in pixels: COLUMNS * px wide and rows * px high.
     */
    record Atlas(Identifier location, int width, int height) {
    }

    @FunctionalInterface
    private interface Sdf {
        /** Signed distance (icon units) of (x, y): negative = inside. */
        float d(float x, float y);
    }

    private Icons() {
    }

    static Atlas atlas(int px) {
        Atlas atlas = ATLASES.get(px);
        if (atlas == null) {
            atlas = build(px);
            ATLASES.put(px, atlas);
        }
        return atlas;
    }

    private static Atlas build(int px) {
        Icon[] icons = Icon.values();
        // Ceiling division so a partly filled last row still gets space, e.g. 17 icons give (17 +
        // 7) / 8 = 3 rows.
        int rows = (icons.length + COLUMNS - 1) / COLUMNS;
        int w = COLUMNS * px;
        int h = rows * px;
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, h, true);
        // Keep strokes at least about 1.2 px wide at small atlas sizes.
        hw = Math.max(1f, 14.88f / px);
        // Zoom out slightly as strokes widen so thick strokes stay inside the tile.
        float zoom = (24f + 2f * Math.max(0f, hw - 1f)) / 24f;
        // Icon-space units per pixel. At px = 12: hw = max(1, 1.24) = 1.24, zoom = (24 + 0.48) /
        // 24 = 1.02, unit = 2.04, so a stroke is 2 * 1.24 / 2.04 ≈ 1.2 px wide. At px = 24: hw =
        // 1, zoom = 1 and unit = 1.
        float unit = 24f * zoom / px;
        for (Icon icon : icons) {
            Sdf sdf = shape(icon);
            // The tile position comes only from the ordinal, so reordering the Icon constants
            // moves icons within the atlas.
            int ox = (icon.ordinal() % COLUMNS) * px;
            int oy = (icon.ordinal() / COLUMNS) * px;
            for (int j = 0; j < px; j++) {
                for (int i = 0; i < px; i++) {
                    // Maps the pixel centre into the 24-unit box, scaling about the centre (12,
                    // 12) so that zoom > 1 shrinks the glyph. At zoom 1 and px = 24, pixel 0
                    // samples 0.5.
                    float gx = 12f + ((i + 0.5f) * unit - 12f * zoom);
                    float gy = 12f + ((j + 0.5f) * unit - 12f * zoom);
                    // Dividing by unit turns the distance into pixels, so the alpha ramp below is
                    // one pixel wide at every atlas size.
                    float d = sdf.d(gx, gy) / unit;
                    // A distance of 0 (on the edge) gives round(127.5) = 128. A distance of −0.5
                    // or less gives 255, and 0.5 or more gives 0.
                    int a = Math.round(Anim.clamp01(0.5f - d) * 255f);
                    // RGB is always white and only alpha varies, so callers can tint the icon with
                    // a vertex colour.
                    image.setPixelABGR(ox + i, oy + j, (a << 24) | 0xFFFFFF);
                }
            }
        }
        DynamicTexture texture = new JrTexture("justreplay", image, true); // linear filtering
        Identifier location = JustReplay.id("ui/icons_" + px);
        // Registered under ui/icons_<px>, so each size gets its own texture id.
        Minecraft.getInstance().getTextureManager().register(location, texture);
        return new Atlas(location, w, h);
    }

    // ------------------------------------------------------------------
    // Icon definitions (24-unit box, y-down, centre (12,12))
    // ------------------------------------------------------------------

    private static Sdf shape(Icon icon) {
        // Defines each shape on first use and afterwards returns the cached instance.
        Sdf sdf = SHAPES[icon.ordinal()];
        if (sdf == null) {
            sdf = define(icon);
            SHAPES[icon.ordinal()] = sdf;
        }
        return sdf;
    }

    /**
     * Coordinates are in a 24-unit, y-down box. fill, box and disc are solid shapes. seg, open,
     * closed, ring, ellipse, arc and strokeBox are strokes of half-width hw. The switch expression
     * has no default, so adding an Icon constant without a case fails to compile.
     */
    private static Sdf define(Icon icon) {
        return switch (icon) {
            // round grows the filled triangle outward by 1.2 units, which both rounds its corners
            // and makes it slightly larger.
            case PLAY -> round(fill(8, 6, 18.5f, 12, 8, 18), 1.2f);
            case PAUSE -> union(box(6, 5, 4.5f, 14, 1.3f), box(13.5f, 5, 4.5f, 14, 1.3f));
            case SKIP_START -> union(round(fill(18, 6.5f, 10, 12, 18, 17.5f), 1f), box(5.5f, 5.5f, 2.8f, 13, 1.2f));
            case SKIP_END -> union(round(fill(6, 6.5f, 14, 12, 6, 17.5f), 1f), box(15.7f, 5.5f, 2.8f, 13, 1.2f));
            case REWIND -> union(round(fill(12, 7, 4.5f, 12, 12, 17), 0.8f), round(fill(20, 7, 12.5f, 12, 20, 17), 0.8f));
            case FORWARD -> union(round(fill(12, 7, 19.5f, 12, 12, 17), 0.8f), round(fill(4, 7, 11.5f, 12, 4, 17), 0.8f));
            case CAMERA -> union(
                    strokeBox(2.5f, 6.5f, 13, 11, 2.5f),
                    closed(15.5f, 10.5f, 21.5f, 7, 21.5f, 17, 15.5f, 13.5f));
            case CUT -> union(
                    ring(6, 6, 3), ring(6, 18, 3),
                    seg(20, 4, 8.2f, 15.8f), seg(14.5f, 14.5f, 20, 20),
                    seg(8.2f, 8.2f, 12, 12));
            case KEY -> round(fill(12, 5, 19, 12, 12, 19, 5, 12), 1.5f);
            case TRASH -> union(
                    seg(3.5f, 6.5f, 20.5f, 6.5f),
                    open(9, 6.5f, 9, 3.8f, 15, 3.8f, 15, 6.5f),
                    open(5.5f, 6.5f, 6.6f, 20.2f, 17.4f, 20.2f, 18.5f, 6.5f),
                    seg(10, 10.5f, 10, 16), seg(14, 10.5f, 14, 16));
            case EYE -> union(
                    ellipse(12, 12, 10, 6.5f),
                    ring(12, 12, 3));
            // gap clears a band of half-width 2.4 * hw along the diagonal, then a stroke of
            // half-width hw is drawn in it, leaving 1.4 * hw of clear space on each side of the
            // slash.
            case EYE_OFF -> union(
                    gap(union(ellipse(12, 12, 10, 6.5f), ring(12, 12, 3)), 4, 4, 20, 20),
                    seg(4, 4, 20, 20));
            case PLUS -> union(seg(12, 5, 12, 19), seg(5, 12, 19, 12));
            case MINUS -> seg(5, 12, 19, 12);
            case GEAR -> gear();
            case FILM -> union(
                    strokeBox(3.5f, 3.5f, 17, 17, 2.5f),
                    seg(8, 3.5f, 8, 20.5f), seg(16, 3.5f, 16, 20.5f),
                    seg(3.5f, 12, 20.5f, 12),
                    seg(3.5f, 7.75f, 8, 7.75f), seg(3.5f, 16.25f, 8, 16.25f),
                    seg(16, 7.75f, 20.5f, 7.75f), seg(16, 16.25f, 20.5f, 16.25f));
            case FOLDER -> closed(3, 19, 21, 19, 21, 8.5f, 12, 8.5f, 10, 5.5f, 3, 5.5f);
            case SPEAKER -> union(
                    closed(3.5f, 9.5f, 7.5f, 9.5f, 12.5f, 5, 12.5f, 19, 7.5f, 14.5f, 3.5f, 14.5f),
                    arc(12.5f, 12, 4.5f, -50, 50), arc(12.5f, 12, 8.5f, -50, 50));
            case SPEAKER_OFF -> union(
                    closed(3.5f, 9.5f, 7.5f, 9.5f, 12.5f, 5, 12.5f, 19, 7.5f, 14.5f, 3.5f, 14.5f),
                    seg(16, 9.5f, 21, 14.5f), seg(21, 9.5f, 16, 14.5f));
            case FLAG -> union(seg(5, 21, 5, 3.5f), closed(5, 4, 19, 4, 15.5f, 8.75f, 19, 13.5f, 5, 13.5f));
            case PERSON -> union(ring(12, 7.5f, 4), arc(12, 21.5f, 8, 180, 360));
            // The arc runs from 180 to 400 degrees, a 220° sweep past 0°, which arc's modulo
            // normalization supports.
            case HELP -> union(ring(12, 12, 10), arc(12, 9.3f, 3, 180, 400), open(14.3f, 11.2f, 12, 12.8f, 12, 14), disc(12, 17.3f, 1.4f));
            case SAVE -> union(strokeBox(3.5f, 3.5f, 17, 17, 2.5f),
                    open(7.5f, 3.5f, 7.5f, 8.5f, 15, 8.5f, 15, 3.5f),
                    strokeBox(7, 13, 10, 7.5f, 1));
            case CHECK -> open(5, 12.5f, 10, 17.5f, 19.5f, 7);
            case CLOSE -> union(seg(6, 6, 18, 18), seg(18, 6, 6, 18));
            case CHEVRON_LEFT -> open(15, 5, 8, 12, 15, 19);
            case CHEVRON_RIGHT -> open(9, 5, 16, 12, 9, 19);
            case CHEVRON_DOWN -> open(5, 9, 12, 16, 19, 9);
            case CHEVRON_UP -> open(5, 15, 12, 8, 19, 15);
            case SEARCH -> union(ring(10.5f, 10.5f, 6.5f), seg(15.5f, 15.5f, 20.5f, 20.5f));
            case EDIT -> union(closed(15.5f, 4, 20, 8.5f, 8.5f, 20, 4, 20, 4, 15.5f), seg(13, 6.5f, 17.5f, 11));
            case COPY -> union(strokeBox(8.5f, 8.5f, 12.5f, 12.5f, 2), open(5.5f, 15.5f, 3.5f, 15.5f, 3.5f, 3.5f, 15.5f, 3.5f, 15.5f, 5.5f));
            case TARGET -> union(ring(12, 12, 7.5f), disc(12, 12, 1.8f), seg(12, 1.5f, 12, 5.5f), seg(12, 18.5f, 12, 22.5f), seg(1.5f, 12, 5.5f, 12), seg(18.5f, 12, 22.5f, 12));
            case PATH -> union(ring(5.5f, 18.5f, 2.5f), ring(18.5f, 5.5f, 2.5f), bezier(7.8f, 17.2f, 14, 15.5f, 10, 8.5f, 16.2f, 6.8f));
            case EXPORT -> union(seg(12, 15, 12, 3.5f), open(7.5f, 8, 12, 3.5f, 16.5f, 8), open(4, 14, 4, 20, 20, 20, 20, 14));
            case CLOCK -> union(ring(12, 12, 9.5f), open(12, 6.5f, 12, 12, 15.5f, 14));
            case SORT -> union(seg(7, 4, 7, 20), open(3.5f, 16.5f, 7, 20, 10.5f, 16.5f), seg(17, 20, 17, 4), open(13.5f, 7.5f, 17, 4, 20.5f, 7.5f));
            case RECORD -> disc(12, 12, 7);
            case SIDEBAR -> union(strokeBox(3.5f, 4.5f, 17, 15, 2.5f), seg(9.5f, 4.5f, 9.5f, 19.5f));
            case CUBE -> union(closed(12, 2.5f, 20.5f, 7.25f, 20.5f, 16.75f, 12, 21.5f, 3.5f, 16.75f, 3.5f, 7.25f),
                    open(3.5f, 7.25f, 12, 12, 20.5f, 7.25f), seg(12, 12, 12, 21.5f));
            // A 260° arc from 140° to 400°. Its open lower part is closed by the two segments that
            // meet at the pin tip.
            case PIN -> union(ring(12, 10, 2.8f), arc(12, 10, 7.5f, 140, 400), seg(6.25f, 14.8f, 12, 21.5f), seg(17.75f, 14.8f, 12, 21.5f));
            case FIT -> union(open(3.5f, 8.5f, 3.5f, 3.5f, 8.5f, 3.5f), open(15.5f, 3.5f, 20.5f, 3.5f, 20.5f, 8.5f),
                    open(20.5f, 15.5f, 20.5f, 20.5f, 15.5f, 20.5f), open(8.5f, 20.5f, 3.5f, 20.5f, 3.5f, 15.5f));
            case ROTATE -> union(arc(12, 12, 8, -40, 250), open(19.2f, 2.8f, 18.4f, 7.1f, 14, 6.6f));
            case ANGLE -> union(open(20.5f, 5, 3.5f, 19.5f, 20.5f, 19.5f), arc(3.5f, 19.5f, 9, -40, 0));
            case STOP -> box(6, 6, 12, 12, 2.5f);
            case BOLT -> closed(13, 2.5f, 4, 13.5f, 12, 13.5f, 11, 21.5f, 20, 10.5f, 12, 10.5f);
            case END -> union(seg(19.5f, 4, 19.5f, 20), seg(4, 12, 15.5f, 12), open(11.5f, 8, 15.5f, 12, 11.5f, 16));
            case PUZZLE -> union(strokeBox(4, 8, 12, 12, 2), ring(10, 5.5f, 2.3f), ring(18.5f, 14, 2.3f));
            case SCENE -> union(closed(12, 3, 21, 8, 12, 13, 3, 8), open(3, 12.5f, 12, 17.5f, 21, 12.5f), open(3, 16.5f, 12, 21.5f, 21, 16.5f));
            case DOT -> disc(12, 12, 4);
            case ARROW_UP -> union(seg(12, 19, 12, 5), open(6, 11, 12, 5, 18, 11));
            case ARROW_DOWN -> union(seg(12, 5, 12, 19), open(6, 13, 12, 19, 18, 13));
            case KEYBOARD -> union(strokeBox(2.5f, 6, 19, 12, 2), disc(6.5f, 10, 1.1f), disc(10, 10, 1.1f), disc(13.5f, 10, 1.1f), disc(17, 10, 1.1f), seg(7.5f, 14.5f, 16.5f, 14.5f));
            case MOUSE -> union(strokeBox(7, 3.5f, 10, 17, 5), seg(12, 7, 12, 10));
        };
    }

    /** Gear: two concentric rings plus eight thickened radial teeth. */
    private static Sdf gear() {
        // Two rings plus eight teeth fill all ten slots.
        Sdf[] parts = new Sdf[10];
        parts[0] = ring(12, 12, 3);
        parts[1] = ring(12, 12, 6.5f);
        for (int i = 0; i < 8; i++) {
            // The 22.5° offset puts the teeth between the axes. Each tooth runs from radius 7.2 to
            // 9.6, just beyond the outer ring at 6.5.
            double a = Math.toRadians(i * 45 + 22.5);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            Sdf tooth = seg(12 + 7.2f * c, 12 + 7.2f * s, 12 + 9.6f * c, 12 + 9.6f * s);
            // Subtracting 0.35 * hw at evaluation time keeps tooth thickness proportional to the
            // current atlas stroke width.
            parts[2 + i] = (x, y) -> tooth.d(x, y) - hw * 0.35f; // teeth thicker than plain strokes
        }
        return union(parts);
    }

    // ------------------------------------------------------------------
    // Primitives & combinators
    // ------------------------------------------------------------------

    private static Sdf union(Sdf... parts) {
        // The minimum distance over all parts is the union. With no parts the result is
        // Float.MAX_VALUE, which rasterizes to alpha 0.
        return (x, y) -> {
            float d = Float.MAX_VALUE;
            for (Sdf p : parts) d = Math.min(d, p.d(x, y));
            return d;
        };
    }

    /** Cuts a band around the segment a-b out of a shape. */
    private static Sdf gap(Sdf shape, float ax, float ay, float bx, float by) {
        // Taking the maximum with the negated band distance keeps only the parts of the shape
        // outside the band. The band's half-width is 2.4 * hw.
        return (x, y) -> Math.max(shape.d(x, y), -(segDistance(x, y, ax, ay, bx, by) - hw * 2.4f));
    }

    /** Rounds a shape's corners by inflating it. */
    private static Sdf round(Sdf shape, float r) {
        // Subtracting r moves the zero contour outward by r units.
        return (x, y) -> shape.d(x, y) - r;
    }

    /** Stroke along a cubic Bezier curve, approximated by a 16-segment polyline. */
    private static Sdf bezier(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // Sixteen steps give 17 sample points, evaluated once when the shape is defined. The curve
        // passes through the first and last control points.
        int steps = 16;
        float[] pts = new float[2 * (steps + 1)];
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps, u = 1f - t;
            pts[2 * i] = u * u * u * x0 + 3f * u * u * t * x1 + 3f * u * t * t * x2 + t * t * t * x3;
            pts[2 * i + 1] = u * u * u * y0 + 3f * u * u * t * y1 + 3f * u * t * t * y2 + t * t * t * y3;
        }
        return open(pts);
    }

    /**
     * Projects the point onto segment a-b, clamping t to [0, 1] so ends measure to the endpoints.
     * The 1e-6 floor stops a zero-length segment from dividing by zero; such a segment gives t = 0
     * and the distance to a.
     */
    private static float segDistance(float x, float y, float ax, float ay, float bx, float by) {
        float px = x - ax, py = y - ay, ex = bx - ax, ey = by - ay;
        float t = Anim.clamp01((px * ex + py * ey) / Math.max(1e-6f, ex * ex + ey * ey));
        float dx = px - ex * t, dy = py - ey * t;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A single straight stroke of half-width hw. It gets round end caps because segDistance
     * measures to the endpoints past either end.
     */
    private static Sdf seg(float ax, float ay, float bx, float by) {
        return (x, y) -> segDistance(x, y, ax, ay, bx, by) - hw;
    }

    /** Stroke along an open polyline (x0,y0,x1,y1,...). */
    private static Sdf open(float... p) {
        return (x, y) -> {
            float d = Float.MAX_VALUE;
            // Needs at least two points. With fewer, no segment is visited and the shape never
            // covers a pixel. An odd trailing value is ignored.
            for (int i = 0; i + 3 < p.length; i += 2)
                d = Math.min(d, segDistance(x, y, p[i], p[i + 1], p[i + 2], p[i + 3]));
            return d - hw;
        };
    }

    /** Stroke along a closed polyline (vertices only; edges implied). */
    private static Sdf closed(float... p) {
        return (x, y) -> {
            float d = Float.MAX_VALUE;
            // The modulo adds the edge from the last vertex back to the first.
            int n = p.length / 2;
            for (int i = 0; i < n; i++)
                d = Math.min(d, segDistance(x, y, p[2 * i], p[2 * i + 1], p[2 * ((i + 1) % n)], p[2 * ((i + 1) % n) + 1]));
            return d - hw;
        };
    }

    /** Signed distance to a filled polygon. */
    private static Sdf fill(float... p) {
        return (x, y) -> {
            int n = p.length / 2;
            float d = Float.MAX_VALUE, s = 1f;
            // Walks every edge (j is the previous vertex) and tracks the minimum squared distance
            // to it. At the same time a crossing test flips s whenever the edge straddles the
            // horizontal line through y with the point on the matching side. An odd number of
            // flips leaves s = −1, so the distance is negative inside.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float ex = p[2 * j] - p[2 * i], ey = p[2 * j + 1] - p[2 * i + 1];
                float wx = x - p[2 * i], wy = y - p[2 * i + 1];
                float t = Anim.clamp01((wx * ex + wy * ey) / Math.max(1e-6f, ex * ex + ey * ey));
                float bx = wx - ex * t, by = wy - ey * t;
                d = Math.min(d, bx * bx + by * by);
                boolean c1 = y >= p[2 * i + 1], c2 = y < p[2 * j + 1], c3 = ex * wy > ey * wx;
                if ((c1 && c2 && c3) || (!c1 && !c2 && !c3)) s = -s;
            }
            // The square root is taken once at the end rather than per edge.
            return s * (float) Math.sqrt(d);
        };
    }

    private static Sdf disc(float cx, float cy, float r) {
        return (x, y) -> (float) Math.hypot(x - cx, y - cy) - r;
    }

    private static Sdf ring(float cx, float cy, float r) {
        // The absolute value turns the circle into a band of half-width hw around radius r.
        return (x, y) -> Math.abs((float) Math.hypot(x - cx, y - cy) - r) - hw;
    }

    /** Approximate stroke along an ellipse outline. */
    private static Sdf ellipse(float cx, float cy, float rx, float ry) {
        // The normalized radius error is scaled by the smaller radius, which makes the result
        // exact only along that axis. With rx = 10, ry = 6.5: (22, 12) and (12, 18.5) give 0, and
        // the centre gives 6.5.
        float k = Math.min(rx, ry);
        return (x, y) -> Math.abs(((float) Math.hypot((x - cx) / rx, (y - cy) / ry) - 1f) * k) - hw;
    }

    /**
     * Arc stroke from {@code a0} to {@code a1} degrees (y-down: 0=right,
     * 90=down), with round caps at both endpoints.
     */
    private static Sdf arc(float cx, float cy, float r, float a0, float a1) {
        float ax = cx + r * (float) Math.cos(Math.toRadians(a0)), ay = cy + r * (float) Math.sin(Math.toRadians(a0));
        float bx = cx + r * (float) Math.cos(Math.toRadians(a1)), by = cy + r * (float) Math.sin(Math.toRadians(a1));
        float sweep = a1 - a0;
        return (x, y) -> {
            float dx = x - cx, dy = y - cy;
            // The angle is taken relative to a0 and folded into [0, 360). Points inside the sweep
            // measure radially to the circle. Points outside measure to the nearer endpoint, which
            // forms the round caps.
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            float rel = ((angle - a0) % 360f + 360f) % 360f;
            float d = rel <= sweep
                    ? Math.abs((float) Math.hypot(dx, dy) - r)
                    : Math.min((float) Math.hypot(x - ax, y - ay), (float) Math.hypot(x - bx, y - by));
            return d - hw;
        };
    }

    /**
     * Rounded-rectangle distance. (bx, by) is the top-left corner and (w, h) is the size. q is the
     * offset beyond the inner rectangle shrunk by r. The result is negative inside, with corners
     * of radius r.
     */
    private static float boxDistance(float x, float y, float bx, float by, float w, float h, float r) {
        float hx = w / 2f, hy = h / 2f;
        float qx = Math.abs(x - (bx + hx)) - (hx - r), qy = Math.abs(y - (by + hy)) - (hy - r);
        return (float) Math.sqrt(Math.max(qx, 0) * Math.max(qx, 0) + Math.max(qy, 0) * Math.max(qy, 0))
                + Math.min(Math.max(qx, qy), 0f) - r;
    }

    private static Sdf box(float bx, float by, float w, float h, float r) {
        return (x, y) -> boxDistance(x, y, bx, by, w, h, r);
    }

    private static Sdf strokeBox(float bx, float by, float w, float h, float r) {
        // The absolute value turns the filled rounded box into an outline of half-width hw centred
        // on its edge.
        return (x, y) -> Math.abs(boxDistance(x, y, bx, by, w, h, r)) - hw;
    }

}
