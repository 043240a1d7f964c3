/*
 * Tests the camera timeline: keyframe interpolation, path curves and timing, cuts between cameras
 * with blends, and time shifts that insert or remove a tick range across every time-stamped part
 * of a project. Sampled camera arrays hold X at index 0, yaw at 3, pitch at 4 and the last
 * keyframe value (clamped like a field of view) at 6. The timeline helper builds one project whose
 * cameras, actions, audio, overlays and hide ranges all sit around ticks 100 to 120, and the
 * insert and remove tests check each kind against it.
 */
package com.sytelix.justreplay.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.editor.ReplayProject.Camera;
import com.sytelix.justreplay.editor.ReplayProject.CameraKeyframe;
import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.editor.overlay.Overlay;

import java.util.List;

import org.junit.jupiter.api.Test;

class CameraTimelineTest {

    /**
     * Varies only the tick, X, yaw and pitch; Y and Z are 0, the argument before the last is 0 and
     * the last is 70.
     */
    private static CameraKeyframe key(int tick, double x, float yaw, float pitch) {
        return new CameraKeyframe(tick, x, 0, 0, yaw, pitch, 0, 70);
    }

    @Test
    void interpolationTakesTheShortWayForYawOnly() {
        List<CameraKeyframe> keys = List.of(key(0, 0, 350, 80), key(10, 10, 10, -80));
        // Tick 5 is halfway between the keys, so X is 5; yaw goes from 350 up by half of the
        // 20-degree short gap, giving 360 instead of 180.
        double[] mid = Interpolation.camera(keys, 5);
        assertEquals(5, mid[0], 1e-9);
        assertEquals(360, mid[3], 1e-9, "350° to 10° passes through 0°");
        // Pitch moves linearly from 80 to -80, so halfway is 0.
        assertEquals(0, mid[4], 1e-9, "pitch is not wrapped");
        // Tick 99 lies past the last key at 10, so the last key's yaw of 10 is held.
        assertEquals(10, Interpolation.camera(keys, 99)[3], 1e-9, "flat after the last keyframe");
        assertNull(Interpolation.camera(List.of(), 0));
    }

    @Test
    void pathTimingFollowsKeyframesOrDistance() {
        List<CameraKeyframe> keys = List.of(key(0, 0, 0, 0), key(10, 10, 0, 0), key(30, 12, 0, 0));
        // With KEYFRAMES timing each segment takes the ticks between its keys: 0 to 10 covers X 0
        // to 10, and 10 to 30 covers X 10 to 12.
        CameraPath byKeys = new CameraPath(keys, CameraPath.Curve.LINEAR, CameraPath.Timing.KEYFRAMES, false);
        assertEquals(5, byKeys.sample(5)[0], 1e-9);
        // Tick 20 is halfway through the 10-to-30 segment, so X is halfway from 10 to 12.
        assertEquals(11, byKeys.sample(20)[0], 1e-9);

        // Constant speed: half the time is half the distance (12 blocks in all).
        CameraPath even = new CameraPath(keys, CameraPath.Curve.LINEAR, CameraPath.Timing.CONSTANT_SPEED, false);
        // The path is 12 blocks over 30 ticks, 0.4 a tick, so tick 15 gives X 6; keyframe timing
        // would give 10.5 at that tick.
        assertEquals(6, even.sample(15)[0], 1e-3);
        CameraPath eased = new CameraPath(keys, CameraPath.Curve.LINEAR, CameraPath.Timing.CONSTANT_SPEED, true);
        // Eased, a quarter of the time is smoothstep 3t² - 2t³ at 0.25, which is 0.15625 of the 12
        // blocks, or 1.875.
        assertEquals(0.15625 * 12, eased.sample(7.5)[0], 1e-3, "smoothstep at a quarter of the time");

        CameraPath smooth = new CameraPath(keys, CameraPath.Curve.BEZIER, CameraPath.Timing.KEYFRAMES, false);
        // Both ends still hit the first and last keys exactly, at X 0 and 12.
        assertEquals(0, smooth.sample(0)[0], 1e-9, "the B-spline keeps its endpoints");
        assertEquals(12, smooth.sample(30)[0], 1e-9);
    }

    @Test
    void pathUnwrapsYawAndClampsPitchAndFov() {
        CameraKeyframe wild = new CameraKeyframe(10, 0, 0, 0, -170, 120, 0, 400);
        // Yaw 170 to -170 is unwrapped to 170 to 190, so the midpoint is 180, not 0.
        CameraPath path = new CameraPath(List.of(key(0, 0, 170, 0), wild), CameraPath.Curve.CATMULL_ROM,
                CameraPath.Timing.KEYFRAMES, false);
        assertEquals(180, path.sample(5)[3], 1e-9);
        double[] end = path.sample(10);
        // The pitch of 120 is held at 90, and the last value of 400 is held at 170.
        assertEquals(90, end[4], 1e-9);
        assertEquals(170, end[6], 1e-9);

        Camera camera = new Camera("A", Camera.PATH);
        // An unknown curve name and a null timing still give a usable path through both keys.
        camera.curve = "SPLINE?";
        camera.timing = null;
        camera.keyframes.add(key(0, 0, 0, 0));
        camera.keyframes.add(key(10, 10, 0, 0));
        assertEquals(10, CameraPath.of(camera).sample(10)[0], 1e-9, "unknown names fall back");
    }

    @Test
    void cutsSwitchCamerasAndBlendTheShortWay() {
        ReplayProject project = new ReplayProject();
        Camera a = new Camera("A", Camera.STATIC);
        a.yaw = 350;
        Camera b = new Camera("B", Camera.STATIC);
        b.x = 10;
        b.yaw = 10;
        project.cameras.add(a);
        project.cameras.add(b);
        // Cut A at tick 0 with a zero-length blend; B follows at tick 20 with a 10-tick blend.
        project.cutTo(0, a, 0);
        project.cutTo(20, b, 10);

        // Tick -5 comes before every cut and still gets camera A.
        assertEquals(0, CameraRig.sampleProject(project, -5, 0, false)[0], "the first cut covers the time before it");
        assertEquals(0, CameraRig.sampleProject(project, 19.9, 0, false)[0]);
        // Tick 25 is halfway through the blend from tick 20 to 30: X is halfway from 0 to 10, and
        // yaw goes from 350 through the short way to 360.
        double[] blend = CameraRig.sampleProject(project, 25, 0, false);
        assertEquals(5, blend[0], 1e-9);
        assertEquals(360, blend[3], 1e-9);
        assertEquals(10, CameraRig.sampleProject(project, 30, 0, false)[0]);

        // Cutting to B at 40 changes nothing, since B is already live, so no cut is returned.
        assertNull(project.cutTo(40, b, 0), "the camera is already live");
        // Moving the cut at 20 to A would cut A to A, so the cut is dropped, leaving only the one
        // at tick 0.
        assertNull(project.cutTo(20, a, 0), "retargeting onto the previous camera merges the cut away");
        assertEquals(1, project.cuts.size());
        // With the only cut at tick 0, the range ends at tick 1.
        assertEquals(1, project.exportRange(0)[1], "the cut track runs at least a tick past its last cut");
    }

    /** A project with one of each time-stamped thing around the range [100, 120). */
    private static ReplayProject timeline() {
        ReplayProject p = new ReplayProject();
        Camera camera = new Camera("A", Camera.PATH);
        camera.keyframes.add(key(50, 0, 0, 0));
        camera.keyframes.add(key(110, 0, 0, 0));
        camera.keyframes.add(key(150, 0, 0, 0));
        p.cameras.add(camera);
        ReplayProject.ActorData actor = new ReplayProject.ActorData();
        actor.actions.add(new ReplayProject.ActorAction(90, ActionType.values()[0], 40, ""));
        p.actors.add(actor);
        AudioTrack track = new AudioTrack("Music");
        track.clips.add(new AudioClip("head.ogg", 110, 40));
        // The loop plays 10 source ticks over a length of 40, so it runs from tick 80 to 120.
        AudioClip loop = new AudioClip("loop.ogg", 80, 10);
        loop.loop = true;
        loop.length = 40;
        track.clips.add(loop);
        p.audioTracks.add(track);
        Overlay inside = new Overlay(Overlay.TEXT);
        inside.start = 105;
        inside.end = 115;
        p.overlays.add(inside);
        ReplayProject.EntityEdit edit = new ReplayProject.EntityEdit("uuid", "Steve");
        edit.hidden = true;
        edit.hideFrom = 100;
        edit.hideTo = 115;
        p.entityEdits.add(edit);
        return p;
    }

    @Test
    void insertPushesEverythingAtOrAfterTheGap() {
        ReplayProject p = timeline();
        // Opens 20 ticks at tick 100; anything starting at 100 or later moves by 20.
        TimeShift.insert(p, 100, 20);
        // The key at 50 stays, and 110 and 150 become 130 and 170.
        assertEquals(List.of(50, 130, 170), p.cameras.get(0).keyframes.stream().map(k -> k.tick).toList());
        // The action starts at 90, before the gap, so its start stays while it grows from 40 to 60
        // across the gap.
        assertEquals(90, p.actors.get(0).actions.get(0).tick);
        assertEquals(60, p.actors.get(0).actions.get(0).duration, "an action across the gap grows");
        assertEquals(125, p.overlays.get(0).start);
        // The hide range starts exactly at 100, which counts as at the gap, so it moves to 120.
        assertEquals(120, p.entityEdits.get(0).hideFrom);
    }

    @Test
    void removeCutsTheRangeAndTrimsWhatCrossesIt() {
        ReplayProject p = timeline();
        // Cuts ticks 100 to 120 and pulls everything after them back by 20.
        TimeShift.remove(p, 100, 20);
        // The key at 110 falls inside the cut and is removed; 150 becomes 130.
        assertEquals(List.of(50, 130), p.cameras.get(0).keyframes.stream().map(k -> k.tick).toList());
        // The action from 90 to 130 loses the 20 cut ticks, so 40 becomes 20.
        assertEquals(20, p.actors.get(0).actions.get(0).duration);

        List<AudioClip> clips = p.audioTracks.get(0).clips;
        // The clip order has changed: the loop starting at 80 now comes before the head clip,
        // which starts at 100.
        AudioClip loop = clips.get(0);
        AudioClip head = clips.get(1);
        assertEquals(20, loop.length, "a looped clip running into the cut ends at the seam");
        assertEquals(100, head.start);
        // The head clip began at 110, 10 ticks into the cut, so it moves to 100 and skips its
        // first 10.
        assertEquals(10, head.in, 1e-9, "a clip starting inside the cut loses its head");

        assertTrue(p.overlays.isEmpty(), "an overlay inside the cut is gone");
        // The hide range 100 to 115 lies entirely inside the cut, so the edit is no longer hidden.
        assertFalse(p.entityEdits.get(0).hidden, "a hide range inside the cut is cleared");
    }
}
