/*
 * Builds the replay editor's sound column into a Form. The column has four sections: the
 * imported-file picker, game-audio settings, the track list with the selected track's controls,
 * and the selected clip's editing controls. Widgets read live project values through suppliers and
 * write back through small mutator methods that round and clamp the value, then save the project
 * through the session. Which track and clip are selected lives on the shared AudioLanes object,
 * and build validates it first. Edits that add or remove widgets call screen.refresh so the form
 * is rebuilt, while plain value edits only save.
 */
package com.sytelix.justreplay.gui;

import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioLibrary;
import com.sytelix.justreplay.editor.audio.AudioPcm;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.editor.audio.SoundKinds;
import com.sytelix.justreplay.gui.ui.Dropdown;
import com.sytelix.justreplay.gui.ui.Form;
import com.sytelix.justreplay.gui.ui.GlassButton;
import com.sytelix.justreplay.gui.ui.GlassSwitch;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.ListRow;
import com.sytelix.justreplay.gui.ui.Stepper;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Sound column next to the timeline: imported files, game audio, tracks and the selected clip. */
final class AudioPanel {

    // Static so the chosen file survives the panel being rebuilt.
    private static String picked;

    private final EditorScreen screen;
    private final ReplaySession session;
    /**
     * Holds the selection (selectedTrack, selectedClip) that this panel reads and writes; split,
     * duplicate and delete of clips are delegated to it.
     */
    private final AudioLanes lanes;

    /**
     * Read through a supplier in buildFiles, so the async completion in addClip changes the shown
     * text without a rebuild; set to null after a successful load.
     */
    private Component status; // Loading or error message of the last import.

    AudioPanel(EditorScreen screen, ReplaySession session, AudioLanes lanes) {
        this.screen = screen;
        this.session = session;
        this.lanes = lanes;
    }

    private static Component tc(String key) { return Component.translatable(key); }
    private ReplayProject project() { return session.project(); }
    private void save() { session.saveProject(); }

    /**
     * Picks the finer step while Shift is held, e.g. game volume moves by 0.1 normally and by 0.01
     * with Shift.
     */
    private static double step(double normal, double fine) {
        return Minecraft.getInstance().hasShiftDown() ? fine : normal;
    }

    void build(Form f) {
        // Validated before any section reads the selection, so the clip section below is only
        // built for a selection the lanes accept.
        lanes.validate();

        buildFiles(f);

        buildGame(f);
        buildTracks(f);
        if (lanes.selectedClip != null) buildClip(f, lanes.selectedClip);
    }

    // ── Imported files ──

    private void buildFiles(Form f) {
        f.header(tc("justreplay.audio.files"), Icon.FOLDER);

        List<String> files = AudioLibrary.list();
        // Falls back to the first listed file when the remembered one is gone, or to null when the
        // library is empty; null disables the add-clip button.
        if (picked == null || !files.contains(picked)) picked = files.isEmpty() ? null : files.get(0);
        if (files.isEmpty()) {
            f.paragraph(tc("justreplay.audio.files.none"), Theme.TEXT_MUTED);
        } else {
            f.full(new Dropdown<>(screen, tc("justreplay.audio.file"), files, picked, Component::literal,
                    v -> picked = v).icon(Icon.SPEAKER).tip(tc("justreplay.audio.file.tip")));
        }

        f.put(new GlassButton(tc("justreplay.audio.add_clip"), b -> addClip()).icon(Icon.PLUS)
                .style(GlassButton.Style.PRIMARY).enabled(picked != null)
                .tip(tc("justreplay.audio.add_clip.tip")), 0, 2);
        f.put(new GlassButton(tc("justreplay.audio.folder"),
                b -> Util.getPlatform().openPath(AudioLibrary.folder()))
                .icon(Icon.FOLDER).tip(tc("justreplay.audio.folder.tip")), 1, 2);
        f.next();

        f.text(() -> status, Theme.WARNING);

        // Only the count of unsupported files is shown, as a hint to convert them.
        List<String> unsupported = AudioLibrary.unsupported();
        if (!unsupported.isEmpty()) {
            f.paragraph(Component.translatable("justreplay.audio.convert", unsupported.size()), Theme.WARNING);
        }
        f.paragraph(tc("justreplay.audio.formats"), Theme.TEXT_MUTED);
    }

    // ── Game audio ──

    private void buildGame(Form f) {
        f.header(tc("justreplay.audio.game"), Icon.SPEAKER);

        // Shown as a rounded percent and disabled while game audio is muted.
        f.full(new Stepper(tc("justreplay.audio.game.volume"),
                () -> Math.round(project().gameVolume * 100), "%", 0,
                () -> gameVolume(-step(0.1, 0.01)), () -> gameVolume(step(0.1, 0.01))).icon(Icon.SPEAKER)
                .enabled(() -> !project().muteGame).tip(tc("justreplay.audio.game.volume.tip")));

        f.full(new GlassSwitch(tc("justreplay.audio.game.mute"),
                () -> project().muteGame, () -> {
                    project().muteGame = !project().muteGame;
                    save();
                }).icon(Icon.SPEAKER_OFF).tip(tc("justreplay.audio.game.mute.tip")));

        f.full(new GlassSwitch(tc("justreplay.audio.ducking"),
                () -> project().ducking, () -> {
                    project().ducking = !project().ducking;
                    save();
                }).icon(Icon.ARROW_DOWN).tip(tc("justreplay.audio.ducking.tip")));
        // Uses fixed 0.1 steps with no Shift fine step, and is enabled only while ducking is on.
        f.full(new Stepper(tc("justreplay.audio.ducking.amount"),
                () -> Math.round(project().duckAmount * 100), "%", 0,
                () -> duckAmount(-0.1), () -> duckAmount(0.1)).icon(Icon.ARROW_DOWN)
                .enabled(() -> project().ducking));

        // Per-kind gain overrides for game sounds.
        f.header(tc("justreplay.audio.kinds"), Icon.SPEAKER);
        // One stepper per kind in SoundKinds.ALL, each lambda capturing its own kind string.
        for (String kind : SoundKinds.ALL) {
            f.full(new Stepper(tc("justreplay.audio.kind." + kind),
                    () -> Math.round(SoundKinds.gain(project(), kind) * 100), "%", 0,
                    () -> kindVolume(kind, -0.1), () -> kindVolume(kind, 0.1))
                    .icon(Icon.SPEAKER).enabled(() -> !project().muteGame)
                    .tip(tc("justreplay.audio.kinds.tip")));
        }
    }

    private void kindVolume(String kind, double delta) {
        // Rounding to tenths removes float drift before the clamp to 0..4, e.g. a gain of 1.0 plus
        // 0.1 becomes exactly 1.1, and 3.95 plus 0.1 is clamped to 4.
        float value = (float) clamp(Math.round((SoundKinds.gain(project(), kind) + delta) * 10d) / 10d, 0, 4);
        // A back-to-neutral value erases the override so the project keeps only real choices.
        if (Math.abs(value - SoundKinds.defaultGain(kind)) < 0.001f) project().soundGains.remove(kind);
        else project().soundGains.put(kind, value);
        save();
    }

    private void gameVolume(double delta) {
        // Rounded to hundredths and clamped to 0..1, e.g. 0.95 plus 0.1 gives 1.05, which is
        // clamped to 1.0.
        project().gameVolume = (float) clamp(Math.round((project().gameVolume + delta) * 100d) / 100d, 0, 1);
        save();
    }

    private void duckAmount(double delta) {
        // Always at least 0.1.
        project().duckAmount = (float) clamp(Math.round((project().duckAmount + delta) * 10d) / 10d, 0.1, 1);
        save();
    }

    // ── Tracks ──

    private void buildTracks(Form f) {
        f.header(tc("justreplay.audio.tracks"), Icon.SORT);

        List<AudioTrack> tracks = project().audioTracks;
        if (tracks.isEmpty()) {
            f.paragraph(tc("justreplay.audio.tracks.none"), Theme.TEXT_MUTED);
        }
        for (int i = 0; i < tracks.size(); i++) {
            AudioTrack track = tracks.get(i);
            // A solo track at volume 0.8 with 3 clips shows "S  80%  3".
            String detail = (track.solo ? "S  " : "") + Math.round(track.volume * 100) + "%  " + track.clips.size();
            // Clicking a row selects and reveals the track, then refreshes so the selected-track
            // controls below are rebuilt for it.
            f.full(new ListRow(Component.literal(track.name), b -> {
                lanes.selectedTrack = track;
                lanes.reveal(track);
                screen.refresh();
            }).dot(AudioLanes.color(i)).detail(detail)
                    .action(() -> track.mute ? Icon.SPEAKER_OFF : Icon.SPEAKER,
                            tc("justreplay.audio.track.mute.tip"), () -> {
                                // The row's mute action only saves; the icon supplier picks up the
                                // new state without a rebuild.
                                track.mute = !track.mute;
                                save();
                            })
                    .selected(() -> track == lanes.selectedTrack)
                    .tip(tc("justreplay.audio.track.row.tip")));
        }

        f.put(new GlassButton(tc("justreplay.audio.track.add"), b -> addTrack()).icon(Icon.PLUS), 0, 3);
        // Captured once per build; the buttons' enabled state and the controls below are bound to
        // this track object until the next refresh.
        AudioTrack selected = lanes.selectedTrack;
        f.put(new GlassButton(tc("justreplay.editor.cam.rename"), b -> renameTrack()).icon(Icon.EDIT)
                .enabled(selected != null), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.delete"),
                b -> screen.confirm(tc("justreplay.audio.track.delete.confirm"), this::deleteTrack))
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER).enabled(selected != null), 2, 3);
        f.next();

        if (selected == null) return;
        // Steps by 0.05, or 0.01 with Shift, and trackVolume allows up to 2 (200%).
        f.full(new Stepper(tc("justreplay.audio.volume"), () -> Math.round(selected.volume * 100), "%", 0,
                () -> trackVolume(selected, -step(0.05, 0.01)), () -> trackVolume(selected, step(0.05, 0.01)))
                .icon(Icon.SPEAKER));
        f.put(new GlassSwitch(tc("justreplay.audio.track.mute"), () -> selected.mute, () -> {
            selected.mute = !selected.mute;
            save();
        }).icon(Icon.SPEAKER_OFF), 0, 2);
        f.put(new GlassSwitch(tc("justreplay.audio.track.solo"), () -> selected.solo, () -> {
            selected.solo = !selected.solo;
            save();
        }).icon(Icon.TARGET), 1, 2);
        f.next();
        f.full(new GlassSwitch(tc("justreplay.audio.crossfade"), () -> selected.crossfade, () -> {
            selected.crossfade = !selected.crossfade;
            save();
        }).icon(Icon.SORT).tip(tc("justreplay.audio.crossfade.tip")));
    }

    private void trackVolume(AudioTrack track, double delta) {
        track.volume = (float) clamp(Math.round((track.volume + delta) * 100d) / 100d, 0, 2);
        save();
    }

    // ── Selected clip ──

    private void buildClip(Form f, AudioClip clip) {
        f.header(Component.literal(AudioLanes.label(clip)), Icon.EDIT);
        // The supplier recomputes start and length each time, so trims and speed changes show at
        // once.
        f.text(() -> Component.translatable("justreplay.audio.clip.info",
                Timeline.formatTicks(clip.start), Timeline.formatTicks(clip.length())), Theme.TEXT_DIM);
        f.text(this::clipState, Theme.WARNING);

        f.full(new Stepper(tc("justreplay.audio.volume"), () -> Math.round(clip.volume * 100), "%", 0,
                () -> clipVolume(clip, -step(0.05, 0.01)), () -> clipVolume(clip, step(0.05, 0.01)))
                .icon(Icon.SPEAKER));

        // Fades are stored in ticks and shown in seconds at 20 ticks per second; a step is 5 ticks
        // (0.25 s), or 1 tick with Shift.
        f.full(new Stepper(tc("justreplay.audio.fade_in"), () -> clip.fadeIn / 20d, "s", 2,
                () -> fade(clip, true, -step(5, 1)), () -> fade(clip, true, step(5, 1)))
                .icon(Icon.ARROW_UP).tip(tc("justreplay.audio.fine.tip")));
        f.full(new Stepper(tc("justreplay.audio.fade_out"), () -> clip.fadeOut / 20d, "s", 2,
                () -> fade(clip, false, -step(5, 1)), () -> fade(clip, false, step(5, 1)))
                .icon(Icon.ARROW_DOWN).tip(tc("justreplay.audio.fine.tip")));
        f.full(new Dropdown<>(screen, tc("justreplay.audio.fade_curve"),
                List.of(AudioClip.FADE_CURVES), clip.fadeCurve,
                v -> tc("justreplay.audio.fade_curve." + v.toLowerCase(Locale.ROOT)),
                v -> { clip.fadeCurve = v; save(); })
                .icon(Icon.PATH).tip(tc("justreplay.audio.fade_curve.tip")));

        // Trim points are in ticks; a step is 10 ticks (0.5 s), or 1 tick with Shift.
        f.full(new Stepper(tc("justreplay.audio.trim_in"), () -> clip.in / 20d, "s", 2,
                () -> trimIn(clip, -step(10, 1)), () -> trimIn(clip, step(10, 1)))
                .icon(Icon.SKIP_START).tip(tc("justreplay.audio.trim.tip")));
        f.full(new Stepper(tc("justreplay.audio.trim_out"), () -> clip.out / 20d, "s", 2,
                () -> trimOut(clip, -step(10, 1)), () -> trimOut(clip, step(10, 1)))
                .icon(Icon.SKIP_END).tip(tc("justreplay.audio.trim.tip")));

        f.full(new Stepper(tc("justreplay.audio.speed"), clip::speed, "x", 2,
                () -> speed(clip, -0.05), () -> speed(clip, 0.05))
                .icon(Icon.CLOCK).tip(tc("justreplay.audio.speed.tip")));

        f.full(new GlassSwitch(tc("justreplay.audio.loop"), () -> clip.loop, () -> {
            // Turning the loop on freezes the current computed length, rounded and at least 1
            // tick, and resets the offset; turning it off leaves the stored length as is.
            if (!clip.loop) {
                // A loop owns an explicit length: freeze the current one.
                clip.length = Math.max(1, (int) Math.round(clip.length()));
                clip.offset = 0;
            }
            clip.loop = !clip.loop;
            clip.clampFades();
            save();
            // Refreshed because the loop-length stepper below exists only while the loop is on.
            screen.refresh();
        }).icon(Icon.ROTATE).tip(tc("justreplay.audio.loop.tip")));
        if (clip.loop) {
            // Steps by 20 ticks (1 s), or 1 tick with Shift.
            f.full(new Stepper(tc("justreplay.audio.loop.length"), () -> clip.length / 20d, "s", 2,
                    () -> loopLength(clip, -step(20, 1)), () -> loopLength(clip, step(20, 1)))
                    .icon(Icon.END).tip(tc("justreplay.audio.fine.tip")));
        }

        // These act on the lanes' current selection, not on the clip captured by this build.
        f.put(new GlassButton(tc("justreplay.audio.split"), b -> lanes.splitAtPlayHead())
                .icon(Icon.CUT).tip(tc("justreplay.audio.split.tip")), 0, 3);
        f.put(new GlassButton(tc("justreplay.editor.cam.duplicate"), b -> lanes.duplicateSelected())
                .icon(Icon.COPY).tip(tc("justreplay.audio.duplicate.tip")), 1, 3);
        f.put(new GlassButton(tc("justreplay.editor.delete"), b -> lanes.deleteSelected())
                .icon(Icon.TRASH).style(GlassButton.Style.DANGER), 2, 3);

        f.next();
        f.full(new GlassButton(tc("justreplay.audio.goto"), b -> session.playback().seek(clip.start))
                .icon(Icon.PIN));
    }

    /**
     * Reads the selection each call rather than the captured clip, and returns null when the
     * file's state needs no warning; String.valueOf turns a null error into the text "null".
     */
    private Component clipState() {
        AudioClip clip = lanes.selectedClip;
        if (clip == null) return null;
        return switch (AudioLibrary.state(clip.file)) {
            case LOADING -> tc("justreplay.audio.loading");
            case MISSING ->
                    Component.translatable("justreplay.audio.error", clip.file, tc("justreplay.audio.missing").getString());
            case FAILED ->
                    Component.translatable("justreplay.audio.error", clip.file, String.valueOf(AudioLibrary.error(clip.file)));
            default -> null;
        };
    }

    private void clipVolume(AudioClip clip, double delta) {
        clip.volume = (float) clamp(Math.round((clip.volume + delta) * 100d) / 100d, 0, 2);
        save();
    }

    /**
     * Example with a 40-tick clip and fadeOut 30: raising fadeIn from 10 to 15 limits fadeOut to
     * 40 - 15 = 25; the int casts are exact because the steps are whole ticks.
     */
    private void fade(AudioClip clip, boolean in, double delta) {
        // Keep fade-in + fade-out within the clip length.
        if (in) {
            clip.fadeIn = Math.max(0, clip.fadeIn + (int) delta);
            clip.fadeOut = Math.min(clip.fadeOut, Math.max(0, (int) Math.floor(clip.length()) - clip.fadeIn));
        } else {
            clip.fadeOut = Math.max(0, clip.fadeOut + (int) delta);
            clip.fadeIn = Math.min(clip.fadeIn, Math.max(0, (int) Math.floor(clip.length()) - clip.fadeOut));
        }
        clip.clampFades();
        save();
    }

    private void trimIn(AudioClip clip, double delta) {
        // Keeps trim-in at least 1 tick before trim-out, e.g. with out at 100, in at 95 plus 10
        // stops at 99.
        clip.in = clamp(clip.in + delta, 0, Math.max(0, clip.out - 1));
        // Keep a loop's offset inside the trimmed span.
        if (clip.loop && clip.span() > 0) clip.offset = Math.min(clip.offset, clip.span() - 0.001);
        clip.clampFades();
        save();
    }

    private void trimOut(AudioClip clip, double delta) {
        AudioPcm pcm = AudioLibrary.get(clip.file);
        // With the audio loaded, the file length caps trim-out; otherwise growing is allowed by
        // the full delta, and shrinking is bounded only by in + 1.
        double max = pcm != null ? pcm.lengthTicks() : Math.max(clip.out, clip.out + delta);
        clip.out = clamp(clip.out + delta, clip.in + 1, max);
        if (clip.loop && clip.span() > 0) clip.offset = Math.min(clip.offset, clip.span() - 0.001);
        clip.clampFades();
        save();
    }

    private void speed(AudioClip clip, double delta) {
        // Reads through speed() rather than the field, then rounds to hundredths and clamps to
        // 0.5..2x.
        clip.speed = (float) clamp(Math.round((clip.speed() + delta) * 100d) / 100d, 0.5, 2);
        clip.clampFades();
        save();
    }

    private void loopLength(AudioClip clip, double delta) {
        // A loop is never shorter than 1 tick.
        clip.length = (int) Math.max(1, clip.length + delta);
        clip.clampFades();
        save();
    }

    /**
     * When min exceeds max, min wins, which the trim methods rely on for their lower bounds.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // ── Track operations ──

    private AudioTrack addTrack() {
        // Returns the new track so addClip can place a clip on it when no track exists.
        List<AudioTrack> tracks = project().audioTracks;
        AudioTrack track = new AudioTrack(nextTrackName());
        tracks.add(track);
        lanes.selectedTrack = track;
        lanes.reveal(track);
        save();
        screen.refresh();
        return track;
    }

    private String nextTrackName() {
        // Starts from the count plus one and skips taken names, e.g. with "Track 1" and "Track 3"
        // it tries "Track 3", finds it used, and returns "Track 4".
        int n = project().audioTracks.size() + 1;
        for (;; n++) {
            String name = "Track " + n;
            boolean used = false;
            for (AudioTrack track : project().audioTracks) used |= name.equals(track.name);
            if (!used) return name;
        }
    }

    private void renameTrack() {
        AudioTrack track = lanes.selectedTrack;
        if (track == null) return;
        // The track is captured when the dialog opens, and blank input leaves the name unchanged.
        Minecraft.getInstance().setScreen(new TextInputScreen(screen, tc("justreplay.audio.track.rename"),
                tc("justreplay.audio.track.name"), track.name, name -> {
                    if (!name.isBlank()) {
                        track.name = name;
                        save();
                    }
                }));
    }

    private void deleteTrack() {
        AudioTrack track = lanes.selectedTrack;
        if (track == null) return;
        project().audioTracks.remove(track);
        lanes.selectedTrack = null;
        // Revalidated after the removal so the lanes can reconcile any selection that referred to
        // the removed track.
        lanes.validate();
        save();
        screen.refresh();
    }

    /** Places the picked file at the play head, on the selected track, else the first track, else a new one. */
    private void addClip() {
        // The file and the play-head tick are captured now, so changing the picker or moving the
        // play head during the load does not affect the new clip.
        String file = picked;
        if (file == null) return;
        int tick = session.playback().cursor();
        status = tc("justreplay.audio.loading");

        Minecraft mc = Minecraft.getInstance();
        // Passing the Minecraft client as the executor runs the completion on the client thread,
        // where the project and widgets are touched.
        AudioLibrary.load(file).whenCompleteAsync((pcm, error) -> {
            // Results are dropped if the editor session changed while the file was loading.
            if (ReplaySession.current() != session) return;
            if (error != null || pcm == null) {
                status = Component.translatable("justreplay.audio.error", file, String.valueOf(AudioLibrary.error(file)));
                return;
            }
            status = null;
            AudioTrack track = lanes.selectedTrack;
            // The selected track may have been deleted during the load, so the membership check
            // falls back to the first track, or to a new one when none exist.
            if (track == null || !project().audioTracks.contains(track)) {
                track = project().audioTracks.isEmpty() ? addTrack() : project().audioTracks.get(0);
            }
            // The new clip starts at the captured tick and spans the decoded length; track.sort()
            // is then called after the add.
            AudioClip clip = new AudioClip(file, tick, pcm.lengthTicks());
            track.clips.add(clip);
            track.sort();
            lanes.selectedTrack = track;
            lanes.selectedClip = clip;
            lanes.reveal(track);
            save();
            screen.refresh();
        }, mc);
    }

}
