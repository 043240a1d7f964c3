package com.sytelix.justreplay.gui.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Rounded-shape painter: corners, rims and shadows come from small signed-distance mask textures,
 * cached per size and drawn as tinted nine-patches at physical pixel resolution.
 */
public final class Paint {

    /**
     * Mask kinds: solid fill, hairline ring, and blurred shadow falloff.
     */
    private static final int FILL = 0;
    private static final int RING = 1;
    private static final int SOFT = 2;
    /**
     * One registered texture per distinct kind/size key; entries are only ever added.
     */
    private static final Long2ObjectOpenHashMap<Identifier> SHAPES = new Long2ObjectOpenHashMap<>();

    /** Scratch arrays reused by {@link #draw} to avoid allocation. */
    private static final float[] XS = new float[4], YS = new float[4], US = new float[6], VS = new float[6];
    /**
     * Gradient color at each of the four nine-patch row boundaries. These shared scratch arrays
     * make draw non-reentrant.
     */
    private static final int[] ROW_COLORS = new int[4];

    /** Height of a text line's glyphs, in GUI pixels, used to center text vertically. */
    public static final int CAP = 7;

    private Paint() {
    }

    public static double scale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Width of a hairline stroke in physical pixels: half the GUI scale, at least one. */
    private static int hairline(final double s) {
        // For example, scale 3 gives round(1.5) = 2 and scale 1 gives round(0.5) = 1.
        return Math.max(1, (int) Math.round(s * 0.5));
    }

    /** Solid rounded rectangle, anti-aliased at physical pixel resolution. */
    public static void rect(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final int color) {
        rect(g, x, y, w, h, radius, color, color);
    }

    public static void rect(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final int top, final int bottom) {
        // Skipped only when both gradient ends are fully transparent.
        if (w <= 0 || h <= 0 || (top >>> 24) == 0 && (bottom >>> 24) == 0) return;
        final double s = scale();
        // Edges are rounded rather than sizes, so adjacent shapes share pixel boundaries. For
        // example, x = 10.4 and w = 5 at scale 2 give x0 = 21 and x1 = 31.
        final int x0 = (int) Math.round(x * s), y0 = (int) Math.round(y * s);
        final int x1 = (int) Math.round((x + w) * s), y1 = (int) Math.round((y + h) * s);
        final int min = Math.min(x1 - x0, y1 - y0);
        if (min <= 0) return;
        // The radius is capped at half the shorter side so opposite corners never overlap; this is
        // what lets circle() become a disk.
        final int r = (int) Math.min(Math.round(radius * s), min / 2);
        draw(g, shape(FILL, r, r, 0), r, x0, y0, x1, y1, s, top, bottom);
    }

    /** Hairline stroke inside the rounded rectangle, tapering vertically like {@link #rect}. */
    public static void outline(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final int color) {
        outline(g, x, y, w, h, radius, color, color);
    }

    public static void outline(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final int top, final int bottom) {
        if (w <= 0 || h <= 0) return;
        final double s = scale();
        final int x0 = (int) Math.round(x * s), y0 = (int) Math.round(y * s);
        final int x1 = (int) Math.round((x + w) * s), y1 = (int) Math.round((y + h) * s);
        final int min = Math.min(x1 - x0, y1 - y0), stroke = hairline(s);
        // Too small to leave a hollow center, so the whole box is filled. At scale 2 the stroke is
        // 1 and a ring needs at least 3 px.
        if (min < 2 * stroke + 1) {
            draw(g, shape(FILL, 0, 0, 0), 0, x0, y0, x1, y1, s, top, bottom);
            return;
        }
        final int r = (int) Math.min(Math.round(radius * s), min / 2);
        // pad is at least the stroke width, so square corners (r = 0) still have room for the
        // stroke in the mask.
        final int pad = Math.max(r, stroke);
        draw(g, shape(RING, pad, r, stroke), pad, x0, y0, x1, y1, s, top, bottom);
    }

    /** Soft drop shadow: a smoothstep falloff SDF mask grown {@code blur} px around the shape. */
    public static void shadow(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final float blur, final int color) {
        if (w <= 0 || h <= 0) return;
        final double s = scale();
        final int blurPx = Math.max(1, (int) Math.round(blur * s));
        final int x0 = (int) Math.round(x * s), y0 = (int) Math.round(y * s);
        final int x1 = (int) Math.round((x + w) * s), y1 = (int) Math.round((y + h) * s);
        final int min = Math.min(x1 - x0, y1 - y0);
        if (min <= 0) return;
        final int r = (int) Math.min(Math.round(radius * s), min / 2);
        // The mask corner must cover both the rounded corner and the blur that grows out from it.
        final int pad = r + blurPx;
        // The drawn box grows by blurPx on every side.
        draw(g, shape(SOFT, pad, pad, blurPx), pad, x0 - blurPx, y0 - blurPx, x1 + blurPx, y1 + blurPx, s,
                color, color);
    }

    /** Filled circle centered on ({@code cx}, {@code cy}). */
    public static void circle(final GuiGraphicsExtractor g, final float cx, final float cy, final float radius,
            final int color) {
        rect(g, cx - radius, cy - radius, radius * 2, radius * 2, radius, color);
    }

    /**
     * The glass surface recipe: a soft drop shadow, a frosted fill washed down a top-to-bottom
     * gradient, and a hairline rim that brightens on the upper edge.
     */
    public static void glass(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius) {
        Paint.shadow(g, x, y + 1, w, h, radius, 5, Theme.SHADOW);
        surface(g, x, y, w, h, radius, 1f);
    }

    /** Colors of the glass surface. */
    private static final class Glass {

        // A white frost wash baked over a dark translucent base.
        static final int FILL_TOP = over(Theme.TINT, Theme.GLASS_TOP);
        static final int FILL_BOTTOM = over(Theme.TINT, Theme.GLASS_BOTTOM);
        static final int EDGE_TOP = 0x66FFFFFF;
        static final int EDGE_BOTTOM = 0x26FFFFFF;
    }

    /** The glass fill + rim at the given opacity, without the shadow. */
    public static void surface(final GuiGraphicsExtractor g, final float x, final float y, final float w, final float h,
            final float radius, final float openness) {
        rect(g, x, y, w, h, radius, Theme.fade(Glass.FILL_TOP, openness), Theme.fade(Glass.FILL_BOTTOM, openness));
        outline(g, x, y, w, h, radius, Theme.fade(Glass.EDGE_TOP, openness), Theme.fade(Glass.EDGE_BOTTOM, openness));
    }

    /** Straight-alpha source-over of {@code layer} onto {@code base}, for baking a wash into a gradient. */
    public static int over(final int base, final int layer) {
        final float a1 = (base >>> 24) / 255f, a2 = (layer >>> 24) / 255f;
        final float a = 1 - (1 - a1) * (1 - a2);
        // Both inputs fully transparent.
        if (a <= 0) return 0;
        final int r = (int)
                (((layer >> 16 & 0xff) * a2 + (base >> 16 & 0xff) * a1 * (1 - a2)) / a);
        final int gr =
                (int)
                        (((layer >> 8 & 0xff) * a2 + (base >> 8 & 0xff) * a1 * (1 - a2))
                                / a);
        final int b =
                (int) (((layer & 0xff) * a2 + (base & 0xff) * a1 * (1 - a2)) / a);
        // An opaque base always yields an opaque result.
        return Math.round(a * 255) << 24 | r << 16 | gr << 8 | b;
    }

    public static void icon(final GuiGraphicsExtractor g, final Icon icon, final float x, final float y, final float size,
            final int color) {
        if (icon == null || (color >>> 24) == 0) return;
        final double s = scale();
        // Icons are at least 4 physical px; each size has its own atlas.
        final int px = Math.max(4, (int) Math.round(size * s));
        final int x0 = (int) Math.round(x * s), y0 = (int) Math.round(y * s);
        final Icons.Atlas atlas = Icons.atlas(px);
        // The atlas cell comes from the enum ordinal, eight per row, so reordering Icon moves
        // icons.
        final int col = icon.ordinal() % 8, row = icon.ordinal() / 8;
        final float u0 = (float) (col * px) / atlas.width(), v0 = (float) (row * px) / atlas.height();
        final float u1 = (float) ((col + 1) * px) / atlas.width(), v1 = (float) ((row + 1) * px) / atlas.height();
        final float inv = (float) (1 / s);
        final UiQuads quads = UiQuads.begin(g, atlas.location(), 1);
        // Snapped to whole physical pixels, then converted back to GUI units so texels map 1:1.
        final float ax = x0 * inv, ay = y0 * inv, bx = (x0 + px) * inv, by = (y0 + px) * inv;
        quads.v(ax, ay, u0, v0, color);
        quads.v(ax, by, u0, v1, color);
        quads.v(bx, by, u1, v1, color);
        quads.v(bx, ay, u1, v0, color);
        quads.submit(g);
    }

    /** Draws {@code icon} centered on the given rectangle. */
    public static void iconCentered(final GuiGraphicsExtractor g, final Icon icon, final float x, final float y, final float w,
            final float h, final float size, final int color) {
        Paint.icon(g, icon, x + (w - size) / 2f, y + (h - size) / 2f, size, color);
    }

    /** Top of a {@link #CAP}-high text line vertically centered in {@code h} px starting at {@code y}. */
    public static int textY(final int y, final int h) {
        // For example, h = 13 gives y + 3.
        return y + (h - CAP) / 2;
    }

    /** Draws {@code icon} vertically centered on a text line whose top is {@code textY}. */
    public static void iconOnText(final GuiGraphicsExtractor g, final Icon icon, final float x, final int textY,
            final float size, final int color) {
        // 3.5 is half of CAP.
        Paint.icon(g, icon, x, textY + 3.5f - size / 2f, size, color);
    }

    /** Truncates {@code text} with a trailing ellipsis so it never exceeds {@code maxWidth} pixels. */
    public static String ellipsize(final Font font, final String text, final int maxWidth) {
        if (font.width(text) <= maxWidth) return text;

        final int dots = font.width("...");
        if (maxWidth <= dots) return "";
        return font.plainSubstrByWidth(text, maxWidth - dots) + "...";
    }

    /**
     * Glass tooltip card at the cursor: padded, pre-wrapped lines over a frosted surface, drawn in the
     * next stratum so it sits above other content.
     */
    public static void tooltip(final GuiGraphicsExtractor g, final Font font, final List<FormattedCharSequence> lines,
            final int mouseX, final int mouseY, final float openness) {
        if (lines.isEmpty() || openness <= 0.01f) return;
        int w = 0;

        for (final FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        // 10 px per line, minus the 2 px gap under the last line.
        final int h = lines.size() * 10 - 2;
        int x = mouseX + 10, y = mouseY - 4 - h;
        // Flips to the left of the cursor when the card would pass the right edge.
        if (x + w + 6 > g.guiWidth() - 2) x = Math.max(4, mouseX - 10 - w - 6);
        if (y < 4) y = mouseY + 14;
        // Checked last, so the bottom clamp wins over the move below the cursor.
        if (y + h + 6 > g.guiHeight() - 2) y = g.guiHeight() - h - 8;
        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().translate(0, (1 - openness) * 3);
        // The card runs from 4 px above the text to 3 px below it.
        final int bh = h + 7;
        Paint.shadow(g, x - 4, y - 4, w + 8, bh, 3, 4, Theme.fade(Theme.SHADOW, openness));
        Paint.rect(g, x - 4, y - 4, w + 8, bh, 3, Theme.fade(0xF0161B24, openness), Theme.fade(0xF00F131A, openness));
        Paint.outline(g, x - 4, y - 4, w + 8, bh, 3, Theme.fade(0x59FFFFFF, openness), Theme.fade(0x1FFFFFFF, openness));
        int ty = y;

        for (final FormattedCharSequence line : lines) {
            g.text(font, line, x, ty, Theme.text(Theme.TEXT, openness), false);
            ty += 10;
        }

        g.pose().popMatrix();
    }

    /** Convenience overload: wraps {@code text} at 220 px then draws at full opacity. */
    public static void tooltip(
            final GuiGraphicsExtractor g, final Font font, final Component text, final int mouseX, final int mouseY) {
        tooltip(g, font, font.split(text, 220), mouseX, mouseY, 1f);
    }

    // --- internals -----------------------------------------------------------------------------

    /** Nine-patch draw of {@code texture} (radius {@code pad}) mapped onto integer widget bounds. */
    private static void draw(final GuiGraphicsExtractor g, final Identifier texture, final int pad, final int x0, final int y0,
            final int x1, final int y1, final double s, final int top, final int bottom) {
        // The mask is n texels square: pad texels for each corner plus one center texel.
        final int n = 2 * pad + 1;
        final float inv = (float) (1 / s);

        XS[0] = x0;
        XS[1] = x0 + pad;
        XS[2] = x1 - pad;
        XS[3] = x1;
        YS[0] = y0;
        YS[1] = y0 + pad;
        YS[2] = y1 - pad;
        YS[3] = y1;

        // Both inner UV bounds sample the center texel's midpoint, so the middle band stretches a
        // single texel.
        final float mid = (pad + 0.5f) / n;
        US[0] = 0;
        US[1] = (float) pad / n;
        US[2] = mid;
        US[3] = mid;
        US[4] = (float) (pad + 1) / n;
        US[5] = 1;
        // The mask is square, so V uses the same breakpoints as U.
        System.arraycopy(US, 0, VS, 0, 6);
        // max(1) avoids a zero divisor for a degenerate height.
        final float height = Math.max(1, y1 - y0);

        // Sampling the gradient at each band edge keeps it continuous across corners. For example,
        // pad 10 over 0..100 gives t = 0, 0.1, 0.9, 1.
        for (int i = 0; i < 4; i++) ROW_COLORS[i] = top == bottom ? top : Theme.mix(top, bottom, (YS[i] - y0) / height);

        final UiQuads quads = UiQuads.begin(g, texture, 9);

        for (int j = 0; j < 3; j++) {
            // With pad 0 the corner bands have no size and are skipped, leaving only the middle
            // quad.
            if (YS[j + 1] <= YS[j]) continue;
            final float ya = YS[j] * inv, yb = YS[j + 1] * inv;
            final float va = VS[2 * j], vb = VS[2 * j + 1];
            final int ca = ROW_COLORS[j], cb = ROW_COLORS[j + 1];

            for (int i = 0; i < 3; i++) {
                if (XS[i + 1] <= XS[i]) continue;
                final float xa = XS[i] * inv, xb = XS[i + 1] * inv;
                final float ua = US[2 * i], ub = US[2 * i + 1];
                // Vertex order is top-left, bottom-left, bottom-right, top-right.
                quads.v(xa, ya, ua, va, ca);
                quads.v(xa, yb, ua, vb, cb);
                quads.v(xb, yb, ub, vb, cb);
                quads.v(xb, ya, ub, va, ca);
            }
        }
        quads.submit(g);
    }

    /** Cached white RGBA mask texture: coverage in alpha, RGB pinned to white so fill colors stay pure. */
    private static Identifier shape(final int kind, final int pad, final int radius, final int extra) {
        // Each field has a 16-bit slot, so pad, radius and extra must stay below 65536 for keys to
        // stay distinct.
        final long key = ((long) kind << 48) | ((long) pad << 32) | ((long) radius << 16) | extra;
        final Identifier cached = SHAPES.get(key);
        if (cached != null) return cached;

        final int n = 2 * pad + 1;
        final NativeImage img = new NativeImage(NativeImage.Format.RGBA, n, n, false);
        // The rounded box is centered in the texture; half is pad + 0.5.
        final float half = n / 2f, inner = half - radius;

        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            // Distances are measured from pixel centers.
            final float qx = Math.abs(i + 0.5f - half) - inner;
            final float qy = Math.abs(j + 0.5f - half) - inner;
            final float ox = Math.max(qx, 0), oy = Math.max(qy, 0);
            // Rounded-box signed distance, negative inside the shape.
            final float sd =
                    (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - radius;

            final float a = switch (kind) {
                // A one-pixel anti-aliasing ramp; the exact edge gets 0.5 coverage.
                case FILL -> Anim.clamp01(0.5f - sd);
                // Fill minus the fill shrunk by extra px leaves a band extra px wide inside the
                // edge.
                case RING -> Anim.clamp01(0.5f - sd) - Anim.clamp01(0.5f - (sd + extra));
                default -> {
                    // Rises from 0 at the outer edge to 1 at 2 * extra px inside, eased by
                    // smoothstep.
                    final float t = Anim.clamp01(-sd / (2f * extra));
                    yield t * t * (3f - 2f * t);
                }
            };
            final int alpha = Math.round(Anim.clamp01(a) * 255);
            img.setPixelABGR(i, j, alpha << 24 | 0x00FFFFFF);
        }
        final DynamicTexture texture = new JrTexture("justreplay", img, true);
        final Identifier id = JustReplay.id("ui/shape_" + kind + "_" + pad + "_" + radius + "_" + extra);
        // Registered once per key; later calls hit the cache.
        Minecraft.getInstance().getTextureManager().register(id, texture);
        SHAPES.put(key, id);
        return id;
    }
}
