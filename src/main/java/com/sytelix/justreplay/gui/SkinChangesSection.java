/*
 * Builds a form section that lists one actor's timed skin changes and edits them through a small
 * picker of skin file and slim flag. The list and the cursor tick come from suppliers. Every edit
 * builds a new list and passes it to commit instead of changing the supplied list. Clicking a row
 * loads its values into the picker, add stores the picker at the cursor tick, and save writes the
 * entity's current skin and selects it. rebuild redraws the form when the picker state must show
 * up in the widgets.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.SkinSaver;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.GlassToast;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Theme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Mid-replay skin changes for one actor: the list of changes, a skin file picker
 * with a slim toggle, adding a change at the cursor tick, and saving the skin the
 * entity currently wears.
 */
final class SkinChangesSection {
    private final String prefix;
    private final Supplier<List<ReplayProject.SkinChange>> changes;
    private final IntSupplier cursor;
    private final Runnable rebuild;
    private final Consumer<List<ReplayProject.SkinChange>> commit;

    /**
     * An empty string stands for the base skin, shown with the ".base" label.
     */
    private String file = "";
    private boolean slim;

    SkinChangesSection(String prefix,
                       Supplier<List<ReplayProject.SkinChange>> changes,
                       IntSupplier cursor,
                       Consumer<List<ReplayProject.SkinChange>> commit,
                       Runnable rebuild) {
        this.prefix = prefix;
        this.changes = changes;
        this.cursor = cursor;
        this.commit = commit;
        this.rebuild = rebuild;
    }

    void build(Form form, Supplier<Entity> entity, Supplier<String> label) {
        form.header(Component.translatable(prefix + ".title"), Icon.PERSON);

        List<ReplayProject.SkinChange> current = changes.get();

        if (current.isEmpty()) {
            form.paragraph(Component.translatable(prefix + ".none"), Theme.TEXT_MUTED);
        }

        for (ReplayProject.SkinChange change : current) {
            Component text = change.file.isBlank()
                    ? Component.translatable(prefix + ".base")
                    : Component.literal(change.file);

            // Copies the row's values into the picker and rebuilds so the file button and switch
            // show them.
            form.full(new ListRow(text, b -> {
                file = change.file;
                slim = change.slim;
                rebuild.run();
            }).detail("t" + change.tick + (change.slim ? " slim" : ""))
                    .icon(Icon.PERSON)
                    .action(() -> Icon.TRASH, Component.translatable("justreplay.editor.delete"), () -> {
                        List<ReplayProject.SkinChange> next = new ArrayList<>(changes.get());
                        // Removes the first element equal to this row's change from a copy, then
                        // commits the copy.
                        next.remove(change);
                        commit.accept(next);
                    }));
        }

        int w = form.cellWidth(1, 2);

        // Cycling updates only this button's label, without a full rebuild.
        form.at(new GlassButton(fileLabel(), b -> {
            cycle();
            b.setMessage(fileLabel());
        }).icon(Icon.PERSON).tip(Component.translatable(prefix + ".file.tip")), 0, w);

        form.at(new GlassSwitch(Component.translatable("justreplay.actor.slim"), () -> slim, () -> slim = !slim)
                .icon(Icon.PERSON), form.cellX(1, 2), w);

        form.next();

        form.put(new GlassButton(Component.translatable(prefix + ".add"), b -> add())
                .icon(Icon.PLUS).style(GlassButton.Style.PRIMARY)
                .tip(Component.translatable(prefix + ".add.tip")), 0, 2);
        form.put(new GlassButton(Component.translatable(prefix + ".save"), b -> save(entity.get(), label.get()))
                .icon(Icon.SAVE).tip(Component.translatable(prefix + ".save.tip")), 1, 2);
        form.next();
    }

    private Component fileLabel() {
        return file.isBlank() ? Component.translatable(prefix + ".base") : Component.literal(file);
    }

    /**
     * Steps through the base skin "" followed by the library files, wrapping around. For example,
     * with ["", a, b] and file b, index 2 + 1 wraps to "". A file no longer in the library gives
     * index -1, which also lands on "".
     */
    private void cycle() {
        List<String> files = new ArrayList<>();
        files.add("");
        files.addAll(SkinLibrary.list());

        int index = files.indexOf(file);

        file = files.get((index + 1) % files.size());
    }

    private void add() {
        // A negative cursor is clamped to tick 0. Any change already at that tick is replaced, and
        // the list is kept sorted by tick.
        int tick = Math.max(0, cursor.getAsInt());
        List<ReplayProject.SkinChange> next = new ArrayList<>(changes.get());
        next.removeIf(c -> c.tick == tick);
        next.add(new ReplayProject.SkinChange(tick, file, slim));
        next.sort(Comparator.comparingInt(c -> c.tick));
        commit.accept(next);
    }

    private void save(Entity entity, String label) {
        // Without an entity, a failure toast is shown and nothing is saved.
        if (entity == null) {
            GlassToast.show(Icon.PERSON, Theme.DANGER, Component.translatable(prefix + ".save.failed"),
                    Component.translatable(prefix + ".save.noentity"));
            return;
        }

        // The callback receives the written file name, or null on failure. On success the picker
        // selects that file and the form rebuilds to show it.
        SkinSaver.saveCurrent(entity, label, written -> {
            if (written == null) {
                GlassToast.show(Icon.PERSON, Theme.DANGER, Component.translatable(prefix + ".save.failed"), null);
                return;
            }

            file = written;
            GlassToast.show(Icon.SAVE, Theme.SUCCESS, Component.translatable(prefix + ".save.done"),
                    Component.literal(written));
            rebuild.run();
        });
    }
}
