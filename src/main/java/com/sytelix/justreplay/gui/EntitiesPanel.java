/*
 * Builds the Entities section of the editor form: a world picker button, controls for the selected
 * entity, a distance-sorted list of nearby loaded entities, and rows for edited entities missing
 * from that list. The selection is a UUID held by EntityEdits, and per-entity settings live in the
 * project's EntityEdit list. Controls read that edit through edit(false), so looking never creates
 * one. They write through change(), which creates the edit only for a loaded entity, then prunes
 * empty edits, saves and refreshes the screen. Which controls appear is decided when build runs,
 * while switches and texts re-read the edit through their suppliers.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.BodyParts;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.Interpolation;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The <strong>Entities</strong> section: pick any nearby entity in the replay
 * and hide it, silence it, toggle a player’s skin layers and body parts, or
 * move it with a per-tick offset.
 *
 * <p>Edits are keyed by UUID rather than by object, and edits for entities
 * that are not currently loaded are still listed.
 */
final class EntitiesPanel {

    /**
     * Distance limit for the nearby list, compared against the straight distance from the camera
     * rather than the player.
     */
    private static final double RANGE = 64.0;
    /**
     * Caps the nearby rows; edits of entities past the cap still show in the edited group, because
     * only shown rows enter the listed set.
     */
    private static final int MAX_ROWS = 30;

    private final EditorScreen screen;
    private final ReplaySession session;
    private final SkinChangesSection skinSection;
    private final TransformFields transform;

    EntitiesPanel(EditorScreen screen, ReplaySession session) {
        this.screen = screen;
        this.session = session;
        // The skin section reads through edit(false), so an empty list is shown without creating
        // an edit, and it replaces the whole list through change().
        skinSection = new SkinChangesSection("justreplay.entities.skinchange",
                () -> {
                    ReplayProject.EntityEdit e = edit(false);
                    return e == null ? List.of() : e.skinChanges;
                },
                () -> session.playback().cursor(),
                next -> change(e -> e.skinChanges = next), screen::refresh);
        // Fields: x, y, z, yaw, scale — with their steps, minimums and maximums.
        transform = new TransformFields(Minecraft.getInstance().font,
                new String[]{"justreplay.transform.x", "justreplay.transform.y",
                        "justreplay.transform.z", "justreplay.transform.yaw",
                        "justreplay.transform.scale"},
                new double[]{0.1, 0.1, 0.1, 5.0, 0.05},
                new double[]{-100000.0, -2048.0, -100000.0, -360.0, 0.05},
                new double[]{100000.0, 2048.0, 100000.0, 360.0, 10.0},
                this::applyTransform);
    }

    /** The interpolated offset pose [x, y, z, yaw] an entity shows at a tick. */
    private double[] offsetAt(ReplayProject.EntityEdit e, int tick) {
        // With no edit or no keys the pose is a zero offset, [0, 0, 0, 0].
        if (e == null || e.offsets.isEmpty()) return new double[4];
        // Exact key first, then the blend.
        for (ReplayProject.ActorKeyframe k : e.offsets) {
            // An exact key returns its stored numbers as they are, without going through
            // interpolation.
            if (k.tick == tick) return new double[]{k.x, k.y, k.z, k.yaw};
        }
        // A null blend is treated as no offset.
        double[] v = Interpolation.actor(e.offsets, tick);
        return v == null ? new double[4] : v;
    }

    /** Applies the numeric fields as the scale and an offset key at the cursor. */
    private void applyTransform() {
        // The fields are read into values first, and the copy gives the lambda a fixed snapshot.
        transform.read();
        double[] v = transform.values.clone();
        // moved gates whether the offset may be written at all; the scale is written either way.
        boolean moved = transform.dirty();
        int tick = session.playback().cursor();
        change(e -> {
            e.scale = ReplayProject.clampScale((float) v[4]);
            double[] was = offsetAt(e, tick);
            // The offset is only written when it really changed: a scale-only
            // apply must not bake the blend into a key.
            if (moved && (Math.abs(was[0] - v[0]) > 1.0E-4 || Math.abs(was[1] - v[1]) > 1.0E-4
                    || Math.abs(was[2] - v[2]) > 1.0E-4 || Math.abs(was[3] - v[3]) > 1.0E-4)) {
                // Example: keys at ticks 0 and 40 with the cursor at 20 add a new key at 20; a
                // cursor at 40 updates that key in place. If several keys share the tick, the last
                // one found is updated.
                ReplayProject.ActorKeyframe key = null;
                for (ReplayProject.ActorKeyframe k : e.offsets) if (k.tick == tick) key = k;
                if (key == null) {
                    e.offsets.add(new ReplayProject.ActorKeyframe(tick, v[0], v[1], v[2],
                            (float) v[3], 0));
                    // Keeps offsets ordered by tick after an insert, so lookups and blending see
                    // them in time order.
                    e.offsets.sort(java.util.Comparator.<ReplayProject.ActorKeyframe>comparingInt(k -> k.tick));
                } else {
                    key.x = v[0];
                    key.y = v[1];
                    key.z = v[2];
                    key.yaw = (float) v[3];
                }
            }
        });
    }

    private static Component tc(String key) {
        return Component.translatable(key);
    }

    /** Selects this entity in the section. */
    static void select(Entity entity) {
        EntityEdits.select(entity);
    }

    /**
     * The selected entity while it is loaded; null when it is not (or when
     * nothing is selected).
     */
    static Entity selectedEntity() {
        // Only entities in the render list can match, and actor entities and the local player are
        // excluded even if their UUID matches.
        UUID uuid = EntityEdits.selected();
        Minecraft mc = Minecraft.getInstance();
        if (uuid == null || mc.level == null) return null;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (uuid.equals(e.getUUID()) && !ActorManager.isActorEntity(e) && e != mc.player) return e;
        }
        return null;
    }

    /** The entity's name, prefixed with its type for players and custom-named entities. */
    static String labelOf(Entity entity) {
        // Example: a player named N gives "player N", while a pig with no custom name gives only
        // its name.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        String name = entity.getName().getString();
        return entity instanceof Player || entity.hasCustomName() ? type + " " + name : name;
    }

    /**
     * Finds or creates the edit for a loaded entity. The label is captured once at creation and is
     * not refreshed later.
     */
    static ReplayProject.EntityEdit ensureEdit(ReplaySession session, Entity entity) {
        String uuid = entity.getUUID().toString();
        ReplayProject.EntityEdit edit = session.project().entityEdit(uuid);
        if (edit == null) {
            edit = new ReplayProject.EntityEdit(uuid, labelOf(entity));
            session.project().entityEdits.add(edit);
        }
        return edit;
    }

    /**
     * With create false this only looks up an existing edit. With create true it makes one only
     * while the entity is loaded, so an unloaded entity without an edit still gives null.
     */
    private ReplayProject.EntityEdit edit(boolean create) {
        UUID uuid = EntityEdits.selected();
        if (uuid == null) return null;
        ReplayProject.EntityEdit edit = session.project().entityEdit(uuid.toString());
        if (edit == null && create) {
            Entity e = selectedEntity();
            edit = e == null ? null : ensureEdit(session, e);
        }
        return edit;
    }

    private void save() {
        // Emptied edits are dropped so the project keeps saying nothing about
        // entities the user merely clicked through.
        session.project().entityEdits.removeIf(ReplayProject.EntityEdit::isEmpty);
        session.saveProject();
        screen.refresh();
    }

    /**
     * When no edit can be had (nothing selected, or unloaded with no saved edit) the action is
     * skipped and nothing is saved.
     */
    private void change(Consumer<ReplayProject.EntityEdit> action) {
        ReplayProject.EntityEdit edit = edit(true);
        if (edit != null) {
            action.accept(edit);
            save();
        }
    }

    /**
     * Order of the form: picker, selected-entity block, nearby list, then the
     * edited-but-not-listed group.
     */
    void build(Form f) {
        Minecraft mc = Minecraft.getInstance();
        f.header(tc("justreplay.entities.section"), Icon.PERSON);

        // The picker works on the whole world, not just the list below it.
        f.full(new GlassButton(tc("justreplay.entities.pick"),
                b -> EntityTool.start(screen, session, EntityTool.Mode.PICK))
                .icon(Icon.TARGET).tip(tc("justreplay.entities.pick.tip")));

        buildSelected(f);

        f.header(tc("justreplay.entities.nearby"), Icon.EYE);
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        List<Entity> near = new ArrayList<>();
        if (mc.level != null) {
            for (Entity e : mc.level.entitiesForRendering()) {
                // Skips the local player, actors and removed entities, matching what
                // selectedEntity accepts.
                if (e == mc.player || ActorManager.isActorEntity(e) || e.isRemoved()) continue;
                if (e.position().distanceTo(cam) <= RANGE) near.add(e);
            }
        }
        // Squared distance gives the same order as the distance itself.
        near.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(cam)));

        Set<String> listed = new HashSet<>();
        for (int i = 0; i < near.size() && i < MAX_ROWS; i++) {
            Entity e = near.get(i);
            listed.add(e.getUUID().toString());
            // Locale.ROOT with no decimals keeps the detail text free of locale formatting, e.g.
            // 12.6 becomes "13 m".
            row(f, e.getUUID(), labelOf(e), String.format(Locale.ROOT, "%.0f m", e.position().distanceTo(cam)));
        }
        // The empty message depends only on near, so it appears only when no entity is in range at
        // all.
        if (near.isEmpty()) f.paragraph(tc("justreplay.entities.none"), Theme.TEXT_MUTED);

        // Edits for entities that are not in the list above stay visible.
        boolean header = false;
        // The edited header is added once, before the first extra row, and not at all when every
        // edit is already listed.
        for (ReplayProject.EntityEdit edit : session.project().entityEdits) {
            if (listed.contains(edit.uuid)) continue;
            if (!header) {
                f.header(tc("justreplay.entities.edited"), Icon.EDIT);
                header = true;
            }
            // An edit whose stored uuid does not parse gets no row, though the header may already
            // be added.
            try {
                row(f, UUID.fromString(edit.uuid), edit.label, tr("justreplay.entities.not_loaded"));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * The icon and dot are fixed when the row is built, while the selected state is re-read
     * through its supplier.
     */
    private void row(Form f, UUID uuid, String label, String detail) {
        ReplayProject.EntityEdit edit = session.project().entityEdit(uuid.toString());
        ListRow row = new ListRow(Component.literal(label), b -> {
            EntityEdits.selectUuid(uuid);
            screen.refresh();
        })
                .detail(detail)
                .icon(edit != null && edit.hidden ? Icon.EYE_OFF : Icon.PERSON)
                .selected(() -> uuid.equals(EntityEdits.selected()));
        if (edit != null) row.dot(Theme.ACCENT);
        f.full(row);
    }

    private void buildSelected(Form f) {
        // With nothing selected, only the hint is shown.
        UUID uuid = EntityEdits.selected();
        if (uuid == null) {
            f.paragraph(tc("justreplay.entities.select_hint"), Theme.TEXT_MUTED);
            return;
        }
        Entity entity = selectedEntity();
        ReplayProject.EntityEdit current = edit(false);
        // Unloaded with no saved edit: nothing to act on.
        if (entity == null && current == null) {
            f.paragraph(tc("justreplay.entities.select_hint"), Theme.TEXT_MUTED);
            return;
        }
        // For an unloaded edited entity the saved label is all that is left.
        String label = entity != null ? labelOf(entity) : current.label;
        f.header(Component.literal(label), Icon.EDIT);

        f.full(new GlassSwitch(tc("justreplay.entities.hidden"),
                () -> {
                    ReplayProject.EntityEdit e = edit(false);
                    return e != null && e.hidden;
                },
                () -> change(e -> e.hidden = !e.hidden))
                .icon(Icon.EYE_OFF).tip(tc("justreplay.entities.hidden.tip")));

        // Starts hiding at the cursor. An end set before the new start becomes open-ended: hideTo
        // 100 with the cursor at 150 gives 150 to -1.
        f.put(new GlassButton(tc("justreplay.entities.hide_from"), b -> change(e -> {
            e.hidden = true;
            e.hideFrom = session.playback().cursor();
            if (e.hideTo >= 0 && e.hideTo < e.hideFrom) e.hideTo = -1;
        })).tip(tc("justreplay.entities.hide_from.tip")), 0, 3);
        // Ends hiding at the cursor. A start after the new end falls back to 0: hideFrom 200 with
        // the cursor at 120 gives 0 to 120.
        f.put(new GlassButton(tc("justreplay.entities.hide_until"), b -> change(e -> {
            e.hidden = true;
            e.hideTo = session.playback().cursor();
            if (e.hideFrom > e.hideTo) e.hideFrom = 0;
        })).tip(tc("justreplay.entities.hide_until.tip")), 1, 3);
        // From tick 0 with an open end (-1) covers the whole replay.
        f.put(new GlassButton(tc("justreplay.entities.hide_all"), b -> change(e -> {
            e.hidden = true;
            e.hideFrom = 0;
            e.hideTo = -1;
        })).tip(tc("justreplay.entities.hide_all.tip")), 2, 3);
        f.next();
        // Returns no text while the entity is visible; an end of -1 is shown as the end label.
        f.text(() -> {
            ReplayProject.EntityEdit e = edit(false);
            if (e == null || !e.hidden) return null;
            return Component.translatable("justreplay.entities.range",
                    Timeline.formatTicks(e.hideFrom),
                    e.hideTo < 0 ? tr("justreplay.entities.range.end") : Timeline.formatTicks(e.hideTo));
        }, Theme.TEXT_DIM);

        // Numeric transform: type the position offset, turn or scale directly.
        ReplayProject.EntityEdit shown = edit(false);
        // The fields are seeded when the form is built, from the offset at the cursor and a scale
        // of 1.0 when there is no edit.
        int cursor = session.playback().cursor();
        double[] off = offsetAt(shown, cursor);
        transform.set(new double[]{off[0], off[1], off[2], off[3],
                shown == null ? 1.0 : shown.scale});
        f.paragraph(Component.translatable("justreplay.transform.entity.hint",
                Timeline.formatTicks(cursor)), Theme.TEXT_MUTED);
        transform.build(f);
        // The fields only become an offset key behind this button.
        f.full(new GlassButton(tc("justreplay.transform.apply"), b -> applyTransform())
                .icon(Icon.CHECK).tip(tc("justreplay.transform.apply.tip")));
        // Only a loaded entity has a base position. The text adds the offset at the current cursor
        // each time it is drawn.
        if (entity != null) {
            f.text(() -> {
                ReplayProject.EntityEdit e = edit(false);
                double[] o = offsetAt(e, session.playback().cursor());
                return Component.translatable("justreplay.transform.absolute",
                        TransformFields.format(entity.getX() + o[0]),
                        TransformFields.format(entity.getY() + o[1]),
                        TransformFields.format(entity.getZ() + o[2]));
            }, Theme.TEXT_DIM);
        }

        // Move into place with the world tool; confirming writes one offset
        // key at the cursor.
        f.put(new GlassButton(tc("justreplay.entities.move"),
                b -> EntityTool.start(screen, session, EntityTool.Mode.MOVE))
                .icon(Icon.PIN).tip(tc("justreplay.entities.move.tip")), 0, 2);
        // Clears only the offset keys; the other settings stay.
        f.put(new GlassButton(tc("justreplay.entities.move.reset"), b -> change(e -> e.offsets.clear()))
                .icon(Icon.TRASH).tip(tc("justreplay.entities.move.reset.tip")), 1, 2);
        f.next();

        // The value is the gain as a percentage, so a gain of 1.0 shows 100 and no edit also shows
        // 100.
        f.full(new Stepper(tc("justreplay.entities.volume"),
                () -> {
                    ReplayProject.EntityEdit e = edit(false);
                    return Math.round((e == null ? 1 : e.soundGain) * 100);
                }, "%", 0,
                () -> change(e -> e.soundGain = step(e.soundGain, -0.1f)),
                () -> change(e -> e.soundGain = step(e.soundGain, 0.1f)))
                .icon(Icon.SPEAKER).tip(tc("justreplay.entities.volume.tip")));

        f.full(new GlassSwitch(tc("justreplay.entities.mute"),
                () -> {
                    ReplayProject.EntityEdit e = edit(false);
                    return e != null && e.muted;
                },
                () -> change(e -> e.muted = !e.muted))
                .icon(Icon.SPEAKER_OFF));

        // Player-specific options, only while the entity is loaded.
        if (entity instanceof Player) {
            f.full(new GlassSwitch(tc("justreplay.entities.skinlayers"),
                    () -> {
                        ReplayProject.EntityEdit e = edit(false);
                        // Shown ON = skin layers visible, the default.
                        return e == null || !e.hideSkinLayers;
                    },
                    () -> change(e -> e.hideSkinLayers = !e.hideSkinLayers))
                    .icon(Icon.PERSON).tip(tc("justreplay.entities.skinlayers.tip")));

            // Per-part visibility, two switches per row.
            f.paragraph(tc("justreplay.bodyparts.title"), Theme.TEXT_MUTED);
            // column places two switches per row; with an odd number of parts the last row is
            // closed by the check after the loop.
            int column = 0;
            for (BodyParts.Part part : BodyParts.PARTS) {
                f.put(new GlassSwitch(tc("justreplay.bodyparts." + part.key()),
                                () -> {
                                    ReplayProject.EntityEdit e = edit(false);
                                    // Each part is one bit in hiddenParts; the switch shows on
                                    // while the bit is clear, and a toggle flips that bit with
                                    // XOR.
                                    return e == null || (e.hiddenParts & part.bit()) == 0;
                                },
                                () -> change(e -> e.hiddenParts ^= part.bit())),
                        column, 2);
                if (++column == 2) {
                    f.next();
                    column = 0;
                }
            }
            if (column != 0) f.next();

            // The skin-change section is only offered for a loaded player.
            skinSection.build(f, EntitiesPanel::selectedEntity, () -> labelOf(entity));
        }

        f.full(new GlassButton(tc("justreplay.entities.reset"),
                b -> {
                    // Removes every edit with this uuid, loaded or not, and then saves.
                    session.project().entityEdits.removeIf(e -> e.uuid.equals(uuid.toString()));
                    save();
                })
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER).tip(tc("justreplay.entities.reset.tip")));
    }

    /**
     * Rounds to tenths and clamps to 0 to 4: 4.0 plus 0.1 gives 4.1 and then 4, and 0 minus 0.1
     * gives -0.1 and then 0.
     */
    private static float step(float value, float delta) {
        return Math.max(0f, Math.min(4f, Math.round((value + delta) * 10) / 10f));
    }
}
