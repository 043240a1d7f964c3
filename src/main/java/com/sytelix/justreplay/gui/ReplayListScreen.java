/*
 * Shows saved replays as a scrolled grid of cards that can be filtered by text, sorted, moved
 * through with the mouse or arrow keys, and opened, renamed or deleted. init reloads the entries
 * from ReplayStorage and maps the old selection onto the new entries. It then lays out the header,
 * grid geometry and action buttons and ends with filter, which rebuilds the shown list and clamps
 * the scroll. Hit-testing in entryAt, the scrollbar drag and renderOverlay all use the same row
 * pitch of CARD_H plus GAP and the same scroll value. Card text is cached per entry object in a
 * map that init clears.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.client.JRKeys;
import com.sytelix.justreplay.format.ReplayMeta;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassScreen;
import com.sytelix.justreplay.gui.ui.GlassTextField;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Segmented;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * Library of saved replays: search, sort, keyboard navigation, double-click to
 * open, rename/delete and a draggable scrollbar.
 */
public class ReplayListScreen extends GlassScreen {
    /**
     * Each grid row takes CARD_H + GAP = 52 px, except the last one, which has no trailing gap.
     */
    private static final int CARD_H = 46;
    private static final int GAP = 6;
    /**
     * Only decides how many columns fit. For example, a 660-wide list gives (660+6)/(200+6) = 3
     * columns, each (660-12)/3 = 216 px wide.
     */
    private static final int MIN_CARD_W = 200;

    private enum Sort { DATE, NAME, SIZE }

    /**
     * Static, so the chosen order carries over to the next instance of this screen.
     */
    private static Sort sort = Sort.DATE;

    private final Screen parent;
    /**
     * All entries from the last reload; shown is the filtered and sorted subset in display order,
     * and grid index i maps to row i/columns and column i%columns.
     */
    private List<ReplayStorage.Entry> all = List.of();
    private final List<ReplayStorage.Entry> shown = new ArrayList<>();
    /**
     * Keyed by object identity, so a cached card only serves the exact entry instance it was built
     * from.
     */
    private final Map<ReplayStorage.Entry, Card> cards = new IdentityHashMap<>();
    /**
     * Compared with == and found by indexOf, so it must be one of the current entries; init
     * re-links it by directory.
     */
    private ReplayStorage.Entry selected;
    private GlassTextField search;
    private String query = "";
    private GlassButton openButton;
    private GlassButton renameButton;
    private GlassButton deleteButton;

    private int listX, listY, listW, listH, columns, cardW;
    /**
     * Scroll offset in pixels from the top of the card grid; target() is the value being headed
     * for, and get() is the value used for hit-testing.
     */
    private final Anim.Value scroll = new Anim.Value(0f, 18f);

    private boolean draggingBar;
    /**
     * The time and entry of the last left click, used to detect a double click.
     */
    private long lastClick;
    private ReplayStorage.Entry lastClicked;

    /** Per-card cached text and hover/selection animation. */
    private static final class Card {
        final String info, duration, size, mods;
        final Anim.Value hover = new Anim.Value(0f, Theme.FAST);
        final Anim.Value pick = new Anim.Value(0f, Theme.NORMAL);

        Card(ReplayStorage.Entry entry) {
            ReplayMeta meta = entry.meta();
            // Formatting runs only once per card because the Card is cached.
            String date = new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(new Date(meta.startedAt));
            // A null or blank server falls back to the translated singleplayer label.
            String where = meta.server != null && !meta.server.isBlank()
                    ? meta.server
                    : Component.translatable("justreplay.list.singleplayer").getString();
            this.info = date + "   " + where;
            this.duration = Timeline.formatTicks(meta.durationTicks);
            this.size = formatSize(entry.sizeBytes());
            this.mods = Component.translatable("justreplay.list.mods", meta.mods.size()).getString();
        }
    }

    public ReplayListScreen(Screen parent) {
        super(Component.translatable("justreplay.list.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        all = ReplayStorage.list();

        // Reloaded entries are new objects, so the previous selection is found again by directory;
        // if no entry matches, the selection stays null.
        if (selected != null) {
            ReplayStorage.Entry previous = selected;
            selected = null;

            for (ReplayStorage.Entry e : all) {
                if (e.dir().equals(previous.dir())) {
                    selected = e;
                }
            }
        }

        cards.clear();

        // Content is capped at 660 px, with at least 12 px of margin on each side.
        int contentW = Math.min(width - 24, 660);
        listX = (width - contentW) / 2;
        listW = contentW;

        int headerY = 10;
        // For example, contentW 660 gives a 170-wide search field and min(170, 660-170-12) = 170
        // for the sort control.
        int searchW = Math.min(170, contentW / 2 - 20);
        int sortW = Math.min(170, contentW - searchW - 12);

        search = new GlassTextField(font, searchW, Component.translatable("justreplay.list.search"));
        search.leading(Icon.SEARCH, 12);
        search.setHint(Component.translatable("justreplay.list.search").withColor(Theme.TEXT_MUTED));
        // Restores the query typed before a re-init, so the filter survives a resize or a return
        // from a dialog.
        search.setValue(query);
        search.setPosition(listX + listW - searchW, headerY + 20);

        // Refilters on every edit to the field.
        search.setResponder(text -> {
            query = text;
            filter();
        });

        addRenderableWidget(search);

        Segmented<Sort> sorter = addRenderableWidget(new Segmented<>(
                List.of(Sort.values()),
                sort,
                s -> Component.translatable("justreplay.list.sort." + s.name().toLowerCase(Locale.ROOT)),
                null,
                s -> {
                    sort = s;
                    filter();
                }
        ));
        sorter.setRectangle(sortW, 16, listX, headerY + 20);

        listY = headerY + 44;
        int bottomH = 30;
        // The list fills the height between the header and the 30 px bottom row, minus a 6 px
        // margin.
        listH = height - listY - bottomH - 6;
        columns = Math.max(1, (listW + GAP) / (MIN_CARD_W + GAP));
        cardW = (listW - (columns - 1) * GAP) / columns;

        // Bottom action row.
        int by = height - bottomH + 4;
        int n = 5;
        // Five buttons with 3 px gaps are centred under the list. For example, listW 660 gives
        // (660-12)/5 = 129, capped to 96, and a start of listX + (660-492)/2 = listX + 84.
        int bw = Math.min(96, (listW - 3 * (n - 1)) / n);
        int bx = listX + (listW - (bw * n + 3 * (n - 1))) / 2;
        openButton = addRenderableWidget(new GlassButton(bx, by, bw, 16, Component.translatable("justreplay.list.open"),
                b -> openSelected()).icon(Icon.PLAY).style(GlassButton.Style.PRIMARY));
        bx += bw + 3;

        renameButton = addRenderableWidget(new GlassButton(bx, by, bw, 16, Component.translatable("justreplay.list.rename"),
                b -> renameSelected()).icon(Icon.EDIT));
        bx += bw + 3;

        deleteButton = addRenderableWidget(new GlassButton(bx, by, bw, 16, Component.translatable("justreplay.list.delete"),
                b -> deleteSelected()).icon(Icon.TRASH).style(GlassButton.Style.DANGER));
        bx += bw + 3;

        addRenderableWidget(new GlassButton(bx, by, bw, 16, Component.translatable("justreplay.list.folder"),
                b -> Util.getPlatform().openPath(ReplayStorage.root())).icon(Icon.FOLDER));
        bx += bw + 3;

        addRenderableWidget(new GlassButton(bx, by, bw, 16, CommonComponents.GUI_BACK, b -> onClose())
                .icon(Icon.CHEVRON_LEFT));

        // Runs last because updateButtons needs the buttons created above.
        filter();
    }

    /**
     * Rebuilds shown from all with a case-insensitive substring match on name or server, then
     * sorts it. An empty or whitespace-only query keeps every entry.
     */
    private void filter() {
        shown.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);

        for (ReplayStorage.Entry e : all) {
            ReplayMeta meta = e.meta();

            // An entry is dropped only when the query matches neither its name nor its server; a
            // null server counts as no match.
            if (!q.isEmpty()
                    && !meta.name.toLowerCase(Locale.ROOT).contains(q)
                    && (meta.server == null || !meta.server.toLowerCase(Locale.ROOT).contains(q))) {
                continue;
            }

            shown.add(e);
        }

        // NAME sorts A to Z ignoring case, SIZE puts the largest first and DATE puts the newest
        // first.
        Comparator<ReplayStorage.Entry> order = switch (sort) {
            case NAME -> Comparator.comparing(e -> e.meta().name.toLowerCase(Locale.ROOT));
            case SIZE -> Comparator.comparingLong(ReplayStorage.Entry::sizeBytes).reversed();
            case DATE -> Comparator.<ReplayStorage.Entry>comparingLong(e -> e.meta().startedAt).reversed();
        };

        shown.sort(order);
        // A shorter list can leave the old target past the end, so it is pulled back to the new
        // maximum.
        scroll.to(Math.min(scroll.target(), maxScroll()));
        updateButtons();
    }

    private Card card(ReplayStorage.Entry entry) {
        return cards.computeIfAbsent(entry, Card::new);
    }

    /**
     * Ceiling division: 7 entries in 3 columns give 3 rows.
     */
    private int rows() {
        return (shown.size() + columns - 1) / columns;
    }

    private int contentHeight() {
        // 3 rows give 3*52-6 = 150 px; no entries gives 0.
        return Math.max(0, rows() * (CARD_H + GAP) - GAP);
    }

    private float maxScroll() {
        // Zero when everything fits, which also hides the scrollbar and disables onBar.
        return Math.max(0, contentHeight() - listH);
    }

    void updateButtons() {
        boolean has = selected != null;
        openButton.active = has;
        renameButton.active = has;
        deleteButton.active = has;
    }

    private void openSelected() {
        if (selected != null) {
            ReplaySession.open(selected.dir(), this);
        }
    }

    private void renameSelected() {
        // Captured so the callback renames this entry even if the selection changes meanwhile.
        ReplayStorage.Entry entry = selected;

        if (entry == null) {
            return;
        }

        minecraft.setScreen(new TextInputScreen(this,
                Component.translatable("justreplay.list.rename"),
                Component.translatable("justreplay.list.name"),
                entry.meta().name,
                name -> {
                    // Blank names are ignored; otherwise the meta object is changed in place and
                    // written to the replay's directory.
                    if (!name.isBlank()) {
                        entry.meta().name = name;
                        ReplayStorage.writeMeta(entry.dir(), entry.meta());
                    }
                }));
    }

    private void deleteSelected() {
        ReplayStorage.Entry entry = selected;

        if (entry == null) {
            return;
        }

        // Both outcomes return to this screen, and setScreen runs init again, which reloads the
        // list from storage.
        minecraft.setScreen(new ConfirmDialog(
                Component.translatable("justreplay.list.delete.confirm"),
                Component.literal(entry.meta().name),
                Component.translatable("justreplay.list.delete"),
                confirmed -> {
                    if (confirmed) {
                        try {
                            ReplayStorage.deleteRecursively(entry.dir());
                        } catch (IOException e) {
                            // A failed delete is only logged; the selection is still cleared.
                            JustReplay.LOGGER.error("Cannot delete replay {}", entry.dir(), e);
                        }

                        selected = null;
                    }

                    minecraft.setScreen(this);
                }));
    }

    /**
     * Turns a pointer position into the card under it by adding the scroll to get grid coordinates
     * and dividing by the pitch.
     */
    private ReplayStorage.Entry entryAt(double mx, double my) {
        if (mx < listX || mx >= listX + listW || my < listY || my >= listY + listH) {
            return null;
        }

        double cy = my - listY + scroll.get();
        int row = (int) (cy / (CARD_H + GAP));
        int col = (int) ((mx - listX) / (cardW + GAP));

        // Rejects gaps between cards, for example a grid y of 100 gives row 1 with a 48 px offset,
        // which is past CARD_H 46, and space beyond the last column.
        if (cy - row * (CARD_H + GAP) > CARD_H || (mx - listX) - col * (cardW + GAP) > cardW || col >= columns) {
            return null;
        }

        int index = row * columns + col;
        // Catches empty slots in a partly filled last row.
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    /**
     * The hit band is 8 px wide, starting 2 px right of the list, so it is wider than the 3 px
     * track drawn at +4.
     */
    private boolean onBar(double mx, double my) {
        return maxScroll() > 0
                && mx >= listX + listW + 2 && mx < listX + listW + 10
                && my >= listY && my < listY + listH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();

        // Widgets such as buttons, the search field and the sorter get the click first.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (onBar(mx, my)) {
            draggingBar = true;
            dragBar(my);
            return true;
        }

        ReplayStorage.Entry entry = entryAt(mx, my);

        // Only the left button selects a card.
        if (entry != null && button == 0) {
            // Dropping focus takes it off the search field, so keyPressed handles the arrow keys
            // again.
            setFocused(null);
            long now = Util.getMillis();

            // A second click on the same entry within 300 ms opens it, timed here instead of
            // through the doubleClick flag.
            if (entry == lastClicked && now - lastClick < 300) {
                selected = entry;
                openSelected();
                return true;
            }

            lastClick = now;
            lastClicked = entry;
            selected = entry;
            updateButtons();
            return true;
        }

        return false;
    }

    /**
     * Centres the thumb on the pointer: t is the pointer's fraction along the track length listH -
     * bar. For example, with listH 200 and bar 50, a pointer 100 px down gives (100-25)/150 = 0.5,
     * which is half of maxScroll.
     */
    private void dragBar(double my) {
        float bar = barHeight();
        // The Math.max(1, ...) avoids dividing by zero when the thumb fills the track.
        float t = (float) ((my - listY - bar / 2f) / Math.max(1f, listH - bar));
        // Snaps instead of animating, so the list follows the thumb without lag.
        scroll.snap(Math.max(0, Math.min(maxScroll(), t * maxScroll())));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double my = event.y();

        if (draggingBar) {
            dragBar(my);
            return true;
        }

        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends a scrollbar drag and consumes the release so widgets do not see it.
        if (draggingBar) {
            draggingBar = false;
            return true;
        }

        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only scrolls while the pointer is in the list's vertical band and no popup is open; each
        // wheel notch moves 30 px, and scrolling up lowers the offset.
        if (!hasPopup() && my >= listY && my < listY + listH) {
            scroll.to(Math.max(0, Math.min(maxScroll(), scroll.target() - (float) sy * 30f)));
            return true;
        }

        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();

        // Skipped while the search field has focus, so the arrow keys move its caret instead.
        if (!search.isFocused() && !shown.isEmpty()) {
            int index = selected == null ? -1 : shown.indexOf(selected);

            // Up and down jump by a full row of columns.
            int step = switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> -1;
                case GLFW.GLFW_KEY_RIGHT -> 1;
                case GLFW.GLFW_KEY_UP -> -columns;
                case GLFW.GLFW_KEY_DOWN -> columns;
                default -> 0;
            };

            if (step != 0) {
                // With no selection any arrow picks the first card; otherwise the index is
                // clamped. For example, with 3 columns and 7 entries, Down from index 5 gives 8,
                // which is clamped to 6.
                selected = shown.get(Math.max(0, Math.min(shown.size() - 1, index < 0 ? 0 : index + step)));
                revealSelected();
                updateButtons();
                return true;
            }

            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && selected != null) {
                openSelected();
                return true;
            }
        }

        return super.keyPressed(event);
    }

    /** Keeps the selected card inside the visible window. */
    private void revealSelected() {
        // Computes the pixel top of the selected card's row and moves the scroll target just far
        // enough to show the whole card.
        int index = shown.indexOf(selected);

        if (index < 0) {
            return;
        }

        int top = (index / columns) * (CARD_H + GAP);

        if (top < scroll.target()) {
            scroll.to(top);
        } else if (top + CARD_H > scroll.target() + listH) {
            // For example, with a top of 260, listH 200 and a target of 0, the scroll target
            // becomes 260+46-200 = 106.
            scroll.to(top + CARD_H - listH);
        }
    }

    private float barHeight() {
        // The thumb length is the visible fraction of the track, at least 16 px. For example,
        // listH 200 over 400 px of content gives 100.
        return Math.max(16f, listH * ((float) listH / Math.max(1, contentHeight())));
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The intro progress drives the opening slide of the rows below.
        float a = intro();

        // Title.
        Paint.iconOnText(g, Icon.FILM, listX, 11, 14f, Theme.ACCENT);
        g.text(font, title, listX + 19, 11, Theme.TEXT, false);

        Component count = Component.translatable("justreplay.list.count", shown.size());
        g.text(font, count, listX + 19 + font.width(title) + 8, 11, Theme.TEXT_MUTED, false);

        // An empty library gets a placeholder box instead of the grid, unlike a filter with no
        // matches.
        if (all.isEmpty()) {
            renderEmpty(g);
            return;
        }

        // Re-clamps the target every frame and uses the returned value as the drawing offset.
        float s = scroll.to(Math.max(0, Math.min(maxScroll(), scroll.target())));
        g.enableScissor(listX - 4, listY - 2, listX + listW + 4, listY + listH);

        // Starts at the first index of the topmost visible row, skipping rows scrolled above.
        int first = Math.max(0, (int) (s / (CARD_H + GAP))) * columns;
        // Hover only counts inside the list band, so card parts clipped by the scissor never
        // highlight.
        boolean inList = mouseY >= listY && mouseY < listY + listH;

        for (int i = first; i < shown.size(); i++) {
            int row = i / columns;
            int col = i % columns;
            // While the intro runs, each row sits lower by 6 + 4*row px, scaled by 1 - a, so later
            // rows slide in further.
            float cy = listY + row * (CARD_H + GAP) - s + (1f - a) * (6 + row * 4);

            // Stops at the first card below the list bottom, since later indices are at the same
            // height or lower.
            if (cy > listY + listH) {
                break;
            }

            int cx = listX + col * (cardW + GAP);
            ReplayStorage.Entry entry = shown.get(i);

            boolean hover = inList
                    && mouseX >= cx && mouseX < cx + cardW
                    && mouseY >= cy && mouseY < cy + CARD_H;

            renderCard(g, entry, cx, cy, hover);
        }

        g.disableScissor();

        if (shown.isEmpty()) {
            Component none = Component.translatable("justreplay.list.no_match");
            g.text(font, none, width / 2 - font.width(none) / 2, listY + 20, Theme.TEXT_DIM, false);
        }

        // Scrollbar.
        if (maxScroll() > 0) {
            float bar = barHeight();
            // The inverse of dragBar: the thumb moves along listH - bar in proportion to s /
            // maxScroll.
            float by = listY + (listH - bar) * (s / maxScroll());
            int bx = listX + listW + 4;

            Paint.rect(g, bx, listY, 3, listH, 1.5f, 0x1AFFFFFF);
            // The thumb brightens while dragged or hovered.
            Paint.rect(g, bx, by, 3, bar, 1.5f, draggingBar || onBar(mouseX, mouseY) ? 0xCCFFFFFF : 0x80FFFFFF);
        }
    }

    private void renderCard(GuiGraphicsExtractor g, ReplayStorage.Entry entry, int x, float y, boolean hover) {
        Card card = card(entry);
        // The hover and selection values ease between 0 and 1; hover lifts the card by up to 1 px.
        float h = card.hover.to(hover ? 1f : 0f);
        float p = card.pick.to(entry == selected ? 1f : 0f);
        y -= h;

        // Elevation shadow + glass body.
        Paint.shadow(g, x, y + 2, cardW, CARD_H, 7, 4f + h * 3f, Theme.fade(Theme.SHADOW, 0.6f + h * 0.4f));

        // Colours are blended by hover first and then by selection, so a fully selected card shows
        // the selection colour whatever its hover state.
        int top = Theme.mix(Theme.mix(0x9E141A23, 0xB31E2633, h), 0xB31B3550, p);
        int bottom = Theme.mix(Theme.mix(0x9E0E1219, 0xB3141A23, h), 0xB3122436, p);
        Paint.rect(g, x, y, cardW, CARD_H, 7, top, bottom);
        Paint.outline(g, x, y, cardW, CARD_H, 7, Theme.mix(Theme.mix(Theme.BORDER, 0x80FFFFFF, h), 0xE65AB4FF, p),
                Theme.mix(0x1AFFFFFF, 0x805AB4FF, p));

        // Icon badge.
        Paint.rect(g, x + 8, y + 8, 30, 30, 5, Theme.mix(0x26FFFFFF, 0x665AB4FF, p), Theme.mix(0x0FFFFFFF, 0x332F86E0, p));
        Paint.icon(g, Icon.FILM, x + 15, y + 15, 16, Theme.mix(Theme.TEXT_DIM, Theme.ACCENT, Math.max(p, h * 0.5f)));

        int tx = x + 46;
        int iy = (int) y;
        // Text width leaves the 46 px icon column on the left and 8 px on the right.
        int textW = cardW - 46 - 8;
        g.text(font, Paint.ellipsize(font, entry.meta().name, textW), tx, iy + 7, Theme.TEXT, false);
        g.text(font, Paint.ellipsize(font, card.info, textW), tx, iy + 18, Theme.TEXT_DIM, false);

        int cx = tx;
        cx = chip(g, Icon.CLOCK, card.duration, cx, iy + 29);
        cx = chip(g, Icon.SAVE, card.size, cx, iy + 29);

        // The mods chip is drawn only if it ends at least 6 px inside the card's right edge.
        if (cx + font.width(card.mods) + 16 < x + cardW - 6) {
            chip(g, Icon.PUZZLE, card.mods, cx, iy + 29);
        }
    }

    /**
     * Draws a rounded label with an icon and returns the x for the next chip, including a 4 px
     * gap.
     */
    private int chip(GuiGraphicsExtractor g, Icon icon, String text, int x, int y) {
        int w = font.width(text) + 16;
        Paint.rect(g, x, y, w, 11, 5.5f, 0x1FFFFFFF);
        Paint.iconOnText(g, icon, x + 3, y + 2, 7f, Theme.TEXT_MUTED);
        g.text(font, text, x + 12, y + 2, Theme.TEXT_DIM, false);
        return x + w + 4;
    }

    private void renderEmpty(GuiGraphicsExtractor g) {
        int w = Math.min(280, width - 40);
        int h = 74;
        int x = (width - w) / 2;
        // Centred in the list area, but never placed above listY.
        int y = listY + Math.max(0, (listH - h) / 2);
        Paint.glass(g, x, y, w, h, 7);
        Paint.circle(g, width / 2f, y + 22, 12, Theme.ACCENT_SOFT);
        Paint.icon(g, Icon.FILM, width / 2f - 7, y + 15, 14, Theme.ACCENT);
        Component text = Component.translatable("justreplay.list.empty.key", JRKeys.RECORD.getTranslatedKeyMessage());
        int ly = y + 42;

        // Wraps the message to the box width minus 20 and centres each 10 px line.
        for (FormattedCharSequence line : font.split(text, w - 20)) {
            g.text(font, line, width / 2 - font.width(line) / 2, ly, Theme.TEXT_DIM, false);
            ly += 10;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Below 1 MiB the size is shown in whole KB, otherwise in MB with one decimal. For example,
     * 512000 gives "500 KB" and 3670016 gives "3.5 MB"; Locale.ROOT keeps the decimal point.
     */
    static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }

        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }
}
