/*
 * Tests the model loaders: the Molang expression parser, and reading Blockbench .bbmodel JSON into
 * bones, cubes and keyframed animations. Both are checked against the model shipped with the mod.
 * Molang expressions are parsed once and then evaluated with an animation time. Data point strings
 * in keyframes are parsed the same way, and names that cannot be handled are reported to a warning
 * callback rather than thrown.
 */
package com.sytelix.justreplay.editor.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelParsingTest {

    @Test
    void molangEvaluatesArithmeticFunctionsAndTime() {
        // Left-associative: (8-2)-1 = 5, where right association would give 7.
        assertEquals(5, Molang.parse("8-2-1").eval(0), "left-associative");
        // -2*3 is -6, and 10/0 adds 0, not infinity.
        assertEquals(-6, Molang.parse("-2*3 + 10/0").eval(0), "division by zero is 0");
        // math.sin takes degrees, so sin(90) is 1; the time argument of 1 is q.anim_time, so 1 +
        // 1*2 = 3.
        assertEquals(3, Molang.parse("math.sin(90) + q.anim_time * 2").eval(1), 1e-9);
        assertEquals(3, Molang.parse("Math.Clamp(5, 0, 3);").eval(0), "names ignore case, one ';' is allowed");
        // The remainder takes the dividend's sign, as Java's % does, so -7 mod 3 is -1.
        assertEquals(-1, Molang.parse("math.mod(-7, 3)").eval(0));
        assertEquals(1000, Molang.parse(" 1e3 ").eval(0));
        assertEquals(0, Molang.parse("").eval(5));
        for (String bad : List.of("foo", "math.sin(1", "1 2", "math.nope(1)", "(1")) {
            // Unknown names, unclosed calls and two values with no operator between them fail
            // during parse, not during eval.
            assertThrows(IllegalArgumentException.class, () -> Molang.parse(bad), bad);
        }
    }

    private static final String MODEL = """
            {"meta": {"model_format": "java_block"},
             "elements": [
               {"uuid": "c1", "from": [16, 0, 0], "to": [0, 16, 16]},
               {"uuid": "c2", "visibility": false, "from": [0, 0, 0], "to": [1, 1, 1]},
               {"uuid": "c3", "from": [0, 0, 0], "to": [2, 2, 2]},
               {"uuid": "m1", "type": "mesh"}],
             "outliner": [
               {"uuid": "g1", "name": "Head", "origin": [8, 4, 8], "children": ["c1", "c1", "c2"]},
               {"uuid": "g2", "name": "hidden", "export": false, "children": ["c3"]}],
             "animations": [
               {"name": "walk", "loop": "loop", "length": 2, "animators": {"g1": {"keyframes": [
                 {"channel": "rotation", "time": 1, "data_points": [{"x": "math.sin(90) * 10", "y": "q.anim_time", "z": "nope"}]},
                 {"channel": "rotation", "time": 0, "data_points": [{"x": 0, "y": 0, "z": 0}]},
                 {"channel": "position", "time": 0, "interpolation": "step", "data_points": [{"x": 1, "y": 1, "z": 1}]},
                 {"channel": "position", "time": 1, "data_points": [{"x": 9, "y": 9, "z": 9}]},
                 {"channel": "scale", "time": 0, "data_points": [{"x": 2}]}]}}},
               {"name": "pose", "animators": {}}]}
            """;

    @Test
    void blockbenchModelIsReadAsBonesCubesAndAnimations(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("robot.bbmodel");
        Files.writeString(file, MODEL);
        List<String> warnings = new ArrayList<>();
        // Warnings go to the callback instead of failing the read.
        BbModel model = BbModel.read(file, warnings::add);

        assertEquals("robot.bbmodel", model.name);
        assertEquals(1, model.roots.size(), "a group that is not exported is dropped");
        BbModel.Bone head = model.roots.get(0);
        assertTrue(head.isHead);
        // java_block coordinates are shifted by -8 on X and Z: origin 8, 4, 8 becomes 0, 4, 0.
        assertArrayEquals(new float[] {0, 4, 0}, head.origin, "java block models are centred on X and Z");
        assertEquals(1, head.cubes.size(), "a cube listed twice is placed once; hidden cubes never");
        // The reversed from and to are put in min/max order first, then shifted: X 16..0 becomes
        // -8..8.
        assertArrayEquals(new float[] {-8, 0, -8}, head.cubes.get(0).from);
        assertArrayEquals(new float[] {8, 16, 8}, head.cubes.get(0).to);
        assertTrue(model.looseCubes.isEmpty());
        // The mesh element and the expression "nope" are the two warnings.
        assertEquals(2, warnings.size(), "the mesh and the unknown name are reported: " + warnings);

        // Animation lookup by name ignores case.
        BbModel.Animation walk = model.animation("WALK");
        BbModel.BoneAnimation bone = walk.bones.get("g1");
        // The keys are sorted by time. At 0.5: X goes halfway from 0 to 10 (sin(90)*10), giving 5.
        // Y goes halfway to q.anim_time, which is 0.5 at that time, giving 0.25. The failed Z
        // reads as 0.
        assertArrayEquals(new double[] {5, 0.25, 0}, bone.rotation.sample(0.5), 1e-9);
        // The step key at time 0 holds 1 until the key at time 1, so time 0.9 is still 1.
        assertArrayEquals(new double[] {1, 1, 1}, bone.position.sample(0.9), 1e-9, "a step key holds");
        assertArrayEquals(new double[] {2, 1, 1}, bone.scale.sample(3), 1e-9, "missing scale parts are 1");
        // Length 2 with the model's own loop mode: 5 wraps to 1. Once, it gives -1 past the end.
        // Hold clamps at the length, 2.
        assertEquals(1, walk.localTime(5, null), 1e-9);
        assertEquals(-1, walk.localTime(5, "once"), 1e-9);
        assertEquals(2, walk.localTime(5, "hold"), 1e-9);
        // An animation with no length passes the time through unchanged.
        assertEquals(7, model.animation("pose").localTime(7, "once"), 1e-9, "no length never finishes");
    }

    @Test
    void shippedExampleHasItsWalk() throws Exception {
        // Loads the example model from the test classpath, so a broken shipped file fails here.
        Path example = Path.of(BbModel.class.getResource("/assets/justreplay/models/example.bbmodel").toURI());
        BbModel model = BbModel.read(example, warning -> { });
        assertNotNull(model.animation("walk"));
        // The case-insensitive lookup returns the same object held in the animations map.
        assertSame(model.animation("walk"), model.animations.get("walk"));
        assertTrue(!model.roots.isEmpty() || !model.looseCubes.isEmpty());
    }
}
