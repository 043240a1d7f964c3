package com.sytelix.justreplay.editor;

import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.editor.fx.FxEffect;
import com.sytelix.justreplay.editor.overlay.Overlay;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

/**
 * Slides the timing of a whole project when ticks are inserted into or removed from the timeline.
 *
 * <p>Every time-stamped thing in a {@link ReplayProject} is moved together: cameras, cuts, markers,
 * actors, audio clips, FX keys, overlays, the world and entity edits. {@link #insert} and
 * {@link #remove} keep them all aligned with the new timeline.</p>
 */
public final class TimeShift {
    private TimeShift() {
        // Static helpers only.
    }

    /** Opens a gap of {@code ticks} ticks at tick {@code at}, pushing everything after it later. */
    public static void insert(ReplayProject project, int at, int ticks) {
        if (ticks > 0) {
            apply(project, at, ticks, false);
        }
    }

    /** Cuts {@code ticks} ticks starting at tick {@code at}, pulling everything after it earlier. */
    public static void remove(ReplayProject project, int at, int ticks) {
        if (ticks > 0) {
            apply(project, at, ticks, true);
        }
    }

    /**
     * Every list is moved by the same Shift, and the project is sorted once at the end, after all
     * ticks have moved.
     */
    private static void apply(ReplayProject p, int at, int n, boolean remove) {
        Shift s = new Shift(at, n, remove);

        if (p.cameraKeyframes != null) {
            s.points(p.cameraKeyframes, k -> k.tick, (k, t) -> k.tick = t);
        }

        for (ReplayProject.Camera camera : p.cameras) {
            s.points(camera.keyframes, k -> k.tick, (k, t) -> k.tick = t);
        }

        s.points(p.cuts, c -> c.tick, (c, t) -> c.tick = t);

        // A negative cutsEnd is left as it is and never shifted.
        if (p.cutsEnd >= 0) {
            p.cutsEnd = s.clamp(p.cutsEnd);
        }

        s.points(p.markers, m -> m.tick, (m, t) -> m.tick = t);

        for (ReplayProject.ActorData actor : p.actors) {
            s.points(actor.keyframes, k -> k.tick, (k, t) -> k.tick = t);
            s.points(actor.skinChanges, c -> c.tick, (c, t) -> c.tick = t);
            actions(s, actor.actions);
        }

        for (AudioTrack track : p.audioTracks) {
            clips(s, track.clips);
        }

        for (FxEffect effect : p.effects) {
            keys(s, effect.keys);
        }

        // Walked with an iterator so overlays can be dropped during the pass.
        Iterator<Overlay> overlays = p.overlays.iterator();

        while (overlays.hasNext()) {
            Overlay overlay = overlays.next();
            keys(s, overlay.keys);

            // An overlay lying entirely inside the removed range has nothing left to show.
            if (remove && overlay.start >= at && overlay.end < at + n) {
                overlays.remove();
                continue;
            }

            overlay.start = s.clamp(overlay.start);
            // End is kept no earlier than start, since both may be pulled onto the seam.
            overlay.end = Math.max(overlay.start, s.clamp(overlay.end));
        }

        if (p.world != null) {
            s.points(p.world.timeKeys, k -> k.tick, (k, t) -> k.tick = t);
            s.points(p.world.rainKeys, k -> k.tick, (k, t) -> k.tick = t);
            s.points(p.world.thunderKeys, k -> k.tick, (k, t) -> k.tick = t);
        }

        for (ReplayProject.EntityEdit edit : p.entityEdits) {
            s.points(edit.offsets, k -> k.tick, (k, t) -> k.tick = t);
            s.points(edit.skinChanges, c -> c.tick, (c, t) -> c.tick = t);

            // A hide range lying entirely inside the removed range is cleared.
            if (remove && edit.hidden && edit.hideTo >= 0 && edit.hideFrom >= s.at && edit.hideTo < s.at + s.n) {
                edit.hidden = false;
                edit.hideFrom = 0;
                edit.hideTo = -1;
                continue;
            }

            edit.hideFrom = s.clamp(edit.hideFrom);

            // A negative hideTo is never shifted, so it keeps its value through any insert or
            // removal.
            if (edit.hideTo >= 0) {
                edit.hideTo = Math.max(edit.hideFrom, s.clamp(edit.hideTo));
            }
        }

        p.sort();
    }

    private static void keys(Shift s, Map<String, List<FxEffect.Key>> keys) {
        for (List<FxEffect.Key> list : keys.values()) {
            s.points(list, k -> k.tick, (k, t) -> k.tick = t);
        }

        // A property whose keys all fell inside the cut loses its map entry instead of keeping an
        // empty list.
        keys.values().removeIf(List::isEmpty);
    }

    private static void actions(Shift s, List<ReplayProject.ActorAction> actions) {
        Iterator<ReplayProject.ActorAction> it = actions.iterator();

        while (it.hasNext()) {
            ReplayProject.ActorAction a = it.next();
            int start = a.tick;
            int end = start + Math.max(0, a.duration);

            // An action starting inside the cut is deleted, whatever its duration.
            if (s.remove && start >= s.at && start < s.at + s.n) {
                it.remove();
                continue;
            }

            // An action that started before the gap and runs across it keeps its start; its end
            // is shifted, so its duration changes.
            a.tick = s.clamp(start);

            // With 20 ticks at 100, an action at 90 lasting 40 (end 130) becomes 20 long on
            // removal (end 110) and 60 long on insert (end 150); it never drops below 1.
            if (a.duration > 0 && start < s.at && end > s.at) {
                a.duration = Math.max(1, s.clamp(end) - a.tick);
            }
        }
    }

    private static void clips(Shift s, List<AudioClip> clips) {
        Iterator<AudioClip> it = clips.iterator();

        while (it.hasNext()) {
            AudioClip c = it.next();
            int start = c.start;

            if (start >= s.at) {
                if (s.remove && start < s.at + s.n) {
                    // The clip starts inside the removed range: its head is trimmed and it now
                    // starts at the seam.
                    double cut = s.at + s.n - start;

                    // Cutting 20 ticks at 100: a clip starting at 110 loses its first 10 ticks and
                    // moves to 100; if those 10 ticks cover its whole length it is dropped.
                    if (cut >= c.length()) {
                        it.remove();
                        continue;
                    }

                    // The cut is in ticks; it is scaled by speed before moving offset or in.
                    if (c.loop) {
                        c.length -= (int) cut;
                        c.offset += cut * c.speed();
                    } else {
                        c.in += cut * c.speed();
                    }

                    c.start = s.at;
                } else {
                    c.start = s.clamp(start);
                }
            } else if (s.remove && c.end() > s.at) {
                // The clip runs into the removed range: it is cut off at the seam.
                double keep = s.at - start;

                if (c.loop) {
                    // A looping clip keeps at least 1 tick of length.
                    c.length = Math.max(1, (int) keep);
                } else {
                    c.out = c.in + keep * c.speed();
                }
            }

            // The clip may have become shorter, so fades are re-fitted.
            c.clampFades();
        }
    }

    /** The shift in one hand: on insert, everything at or after the gap moves by {@code n}. */
    private static final class Shift {
        final int at;
        final int n;
        final boolean remove;

        Shift(int at, int n, boolean remove) {
            this.at = at;
            this.n = n;
            this.remove = remove;
        }

        /** A tick expressed in the timeline once the shift is applied. */
        int clamp(int tick) {
            // On insert of 20 at 100, tick 150 becomes 170 and a tick exactly at 100 moves to 120.
            // On removal, 110 lands on 100 and 150 becomes 130.
            if (tick < at) {
                return tick;
            }

            if (!remove) {
                return tick + n;
            }

            // Inside the cut there is nothing left of the point: it lands on the seam.
            return tick < at + n ? at : tick - n;
        }

        /** Moves (or deletes) every point of a time-stamped list. */
        <T> void points(List<T> list, ToIntFunction<T> get, ObjIntConsumer<T> set) {
            // A null list is skipped, so optional lists need no guard at the call site.
            if (list == null) {
                return;
            }

            Iterator<T> it = list.iterator();

            while (it.hasNext()) {
                T item = it.next();
                int tick = get.applyAsInt(item);

                // Points inside the cut are deleted, not moved to the seam; only range ends reach
                // clamp's seam case.
                if (remove && tick >= at && tick < at + n) {
                    it.remove();
                    continue;
                }

                set.accept(item, clamp(tick));
            }
        }
    }
}
