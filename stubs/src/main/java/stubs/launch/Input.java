// Stand-in host's keyboard and mouse: commands typed on standard input, read by a daemon thread and played
// on the game thread once a frame through the host's input path, as GLFW's callbacks would be.
package stubs.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class Input {
    private static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();
    /** GLFW's key names (ESCAPE, F8, R, LEFT_SHIFT) and codes, read from its constants without loading GLFW. */
    private static final Map<String, Integer> KEYS = glfwConstants("GLFW_KEY_");
    private static final Set<Integer> held = new HashSet<>();
    private static Thread reader;
    private static long ticks;
    private static long resumeAt;
    private static long resumeAtMs;
    private static long polls;
    /** The text drawn in the frame after a "text" command, printed at the next poll. */
    private static List<String> drawn;
    private static long drawnAt;

    private Input() {
    }

    /** Text drawn on the GUI this frame, kept while a "text" command waits for a frame. */
    public static void drawn(String text, float x, float y) {
        if (drawn != null) drawn.add(Math.round(x) + "," + Math.round(y) + " \"" + text + "\"");
    }

    /** A client tick ran; {@code wait} counts these. */
    public static void tick() {
        ticks++;
    }

    /** Once a frame on the game thread: runs the typed commands, up to the next {@code wait}. */
    public static void poll(Minecraft mc) {
        if (reader == null) {
            reader = new Thread(Input::read, "Host input");
            reader.setDaemon(true);
            reader.start();
        }
        polls++;
        if (drawn != null && polls > drawnAt) {
            out("text " + drawn.size());
            for (String text : drawn) out("  " + text);
            drawn = null;
        }
        String line;
        while (drawn == null && ticks >= resumeAt && System.currentTimeMillis() >= resumeAtMs && (line = LINES.poll()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                run(mc, line);
            } catch (RuntimeException e) {
                out(line + ": failed: " + e);
                e.printStackTrace();
            }
        }
    }

    private static void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) LINES.add(line);
        } catch (IOException e) {
            out("standard input closed: " + e);
        }
    }

    private static void run(Minecraft mc, String line) {
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).strip();
        switch (a[0]) {
            case "key" -> {
                int key = key(a[1]);
                String to = keyTarget(mc, key);
                int times = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                for (int i = 0; i < times; i++) {
                    keyboard(mc, key, GLFW.GLFW_PRESS);
                    keyboard(mc, key, GLFW.GLFW_RELEASE);
                }
                out("key " + a[1] + (times == 1 ? "" : " x" + times) + " -> " + to + "; screen now " + name(mc.screen));
            }
            case "hold" -> {
                int key = key(a[1]);
                String to = keyTarget(mc, key);
                // A held key is pressed once; no GLFW_REPEAT events follow, as GLFW would send
                // while a real key stays down.
                keyboard(mc, key, GLFW.GLFW_PRESS);
                out("hold " + a[1] + " -> " + to + "; screen now " + name(mc.screen));
            }
            case "release" -> {
                keyboard(mc, key(a[1]), GLFW.GLFW_RELEASE);
                out("release " + a[1]);
            }
            case "click" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                int button = a.length > 3 ? button(a[3]) : GLFW.GLFW_MOUSE_BUTTON_LEFT;
                String on = name(mc.screen) + " at " + widgetAt(mc.screen, x, y);
                move(mc, x, y);
                mouse(mc, button, GLFW.GLFW_PRESS);
                mouse(mc, button, GLFW.GLFW_RELEASE);
                out("click " + fmt(x) + " " + fmt(y) + " button " + button + " on " + on + "; screen now " + name(mc.screen));
            }
            case "drag" -> {
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                String on = name(mc.screen) + " at " + widgetAt(mc.screen, x1, y1);
                move(mc, x1, y1);
                mouse(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
                // The cursor reaches the end in eight equal moves while the button is down, e.g. x
                // from 0 to 80 in steps of 10.
                for (int i = 1; i <= 8; i++) move(mc, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
                mouse(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
                out("drag " + fmt(x1) + " " + fmt(y1) + " -> " + fmt(x2) + " " + fmt(y2) + " on " + on);
            }
            case "scroll" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                move(mc, x, y);
                // Horizontal scroll is always 0; only the vertical amount given is sent.
                mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, Double.parseDouble(a[3]));
                out("scroll " + a[3] + " at " + fmt(x) + " " + fmt(y) + " on " + name(mc.screen) + " at " + widgetAt(mc.screen, x, y));
            }
            case "type" -> {
                // Only character events reach the screen; a real keyboard would also send each
                // key's press and release.
                if (mc.screen != null) rest.codePoints().forEach(c -> mc.screen.charTyped(new CharacterEvent(c, modifiers())));
                out("type \"" + rest + "\" -> " + (mc.screen == null ? "no screen" : name(mc.screen) + " focused "
                        + describe(mc.screen.getFocused())));
            }
            case "wait" -> {
                resumeAt = ticks + Long.parseLong(a[1]);
                out("wait " + a[1] + " ticks");
            }
            case "sleep" -> {
                resumeAtMs = System.currentTimeMillis() + Long.parseLong(a[1]);
                out("sleep " + a[1] + " ms");
            }
            case "screen" -> screen(mc);
            case "text" -> {
                drawn = new ArrayList<>();
                drawnAt = polls;
            }
            case "toasts" -> toasts(mc);
            case "voice" -> {
                // The microphone: 20 ms frames (960 samples at 48 kHz) of a 440 Hz tone, handed to the voice-chat plugins.
                int frames = Integer.parseInt(a[1]);
                for (int f = 0; f < frames; f++) {
                    short[] pcm = new short[960];
                    for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * 440 * (f * 960 + i) / 48000.0) * 8000);
                    Game.VOICE.dispatch(new ClientSoundEvent(new VoicechatClientApi(48), pcm));
                }
                out("voice " + frames + " frames of 20 ms to the voice-chat plugins");
            }
            case "quit" -> {
                out("quit");
                mc.stop();
            }
            default -> out("unknown command: " + line
                    + " (key <KEY> [times], hold|release <KEY>, click <x> <y> [button], drag <x1> <y1> <x2> <y2>, scroll <x> <y> <amount>,"
                    + " type <text>, wait <ticks>, sleep <ms>, screen, text, toasts, voice <frames>, quit)");
        }
    }

    /** The host's keyboard callback: the open screen gets the key, else the mappings bound to it. */
    private static void keyboard(Minecraft mc, int key, int action) {
        boolean press = action == GLFW.GLFW_PRESS;
        if (press) held.add(key);
        else held.remove(key);
        mc.setKeyDown(key, press);
        InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
        // Releases never reach the open screen, whereas the game's keyboard handler calls its
        // keyReleased.
        if (!press) {
            KeyMapping.set(k, false);
        } else if (mc.screen != null) {
            // The scancode is always 0, where GLFW reports the key's own scancode.
            mc.screen.keyPressed(new KeyEvent(key, 0, modifiers()));
        } else if (key == GLFW.GLFW_KEY_ESCAPE && mc.level != null) {
            // Always the full pause menu; the game's handler opens the bare one while F3 is held.
            mc.setScreen(new PauseScreen(true));
        } else {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
    }

    private static String keyTarget(Minecraft mc, int key) {
        if (mc.screen != null) return name(mc.screen) + " keyPressed";
        return key == GLFW.GLFW_KEY_ESCAPE && mc.level != null ? "pause menu" : "key mappings";
    }

    /** GLFW's modifier bits of the keys held now. */
    private static int modifiers() {
        int mods = 0;
        if (held.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || held.contains(GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (held.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || held.contains(GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (held.contains(GLFW.GLFW_KEY_LEFT_ALT) || held.contains(GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        if (held.contains(GLFW.GLFW_KEY_LEFT_SUPER) || held.contains(GLFW.GLFW_KEY_RIGHT_SUPER)) mods |= GLFW.GLFW_MOD_SUPER;
        return mods;
    }

    /** Moves the cursor to a GUI position, in window pixels as GLFW reports it. */
    private static void move(Minecraft mc, double x, double y) {
        Window w = mc.getWindow();
        // GUI coordinates are scaled to window size: at GUI scale 2, GUI x=100 is sent as 200.
        mc.mouseHandler.onMove(w.handle(), x * w.getScreenWidth() / w.getGuiScaledWidth(),
                y * w.getScreenHeight() / w.getGuiScaledHeight());
    }

    private static void mouse(Minecraft mc, int button, int action) {
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, modifiers()), action);
    }

    private static int key(String name) {
        Integer code = KEYS.get(name.toUpperCase(Locale.ROOT));
        if (code == null) throw new IllegalArgumentException("no GLFW key " + name + " (e.g. ESCAPE, F8, R, LEFT_SHIFT, ENTER)");
        return code;
    }

    private static int button(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> Integer.parseInt(name);
        };
    }

    /** Prints the open screen and each of its widgets. */
    private static void screen(Minecraft mc) {
        Screen screen = mc.screen;
        if (screen == null) {
            out("screen none" + (mc.level != null ? " (in a world)" : ""));
            return;
        }
        out("screen " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x"
                + screen.height + ", focused " + describe(screen.getFocused()));
        // The mod's glass screens clip the widgets of each scroll area to that area's viewport.
        Map<?, ?> clipped = field(screen, "clipped") instanceof Map<?, ?> m ? m : Map.of();
        List<Object> areas = new ArrayList<>();
        for (Object area : clipped.values()) if (!areas.contains(area)) areas.add(area);
        for (int i = 0; i < areas.size(); i++) out("  area#" + i + " " + fields(areas.get(i), true));
        for (GuiEventListener child : screen.children()) {
            Object area = clipped.get(child);
            out("  " + describe(child) + (area == null ? "" : " in area#" + areas.indexOf(area)));
        }
        Object popup = field(screen, "popup");
        if (popup != null) out("  popup " + popup.getClass().getSimpleName() + " " + fields(popup, true));
    }

    private static void toasts(Minecraft mc) {
        List<Toast> toasts = mc.getToastManager().toasts();
        out("toasts " + toasts.size());
        for (Toast toast : toasts) out("  " + toast.getClass().getSimpleName() + " " + fields(toast, false));
    }

    private static String describe(GuiEventListener child) {
        if (child == null) return "none";
        if (!(child instanceof AbstractWidget w)) return child.getClass().getName();
        return w.getClass().getName() + " \"" + w.getMessage().getString() + "\" x=" + w.getX() + " y=" + w.getY()
                + " w=" + w.getWidth() + " h=" + w.getHeight() + (w.active ? "" : " inactive") + (w.visible ? "" : " hidden")
                + (w.isFocused() ? " focused" : "") + (w.isHovered() ? " hovered" : "") + extras(w);
    }

    /** What a widget shows besides its message: its value, choices, icon and tooltip. */
    private static String extras(AbstractWidget w) {
        StringBuilder sb = new StringBuilder();
        if (w instanceof EditBox box) sb.append(" value=\"").append(box.getValue()).append('"');
        if (w instanceof AbstractSliderButton) sb.append(" value=").append(field(w, "value"));
        if (field(w, "valueLabel") instanceof String label) sb.append(" value=\"").append(label).append('"');
        if (field(w, "texts") instanceof List<?> choices && !choices.isEmpty()) {
            sb.append(" choices=").append(choices).append(" index=").append(field(w, "index"));
        }
        Object icon = field(w, "icon");
        if (icon instanceof Supplier<?> supplier) icon = supplier.get();
        if (icon != null) sb.append(" icon=").append(icon);
        try {
            if (w.getClass().getMethod("tooltip").invoke(w) instanceof Component tip) sb.append(" tip=\"").append(tip.getString()).append('"');
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no tooltip
        }
        return sb.toString();
    }

    /** The visible widget under a GUI position, for the outcome line. */
    private static String widgetAt(Screen screen, double x, double y) {
        if (screen == null) return "no screen";
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && x >= w.getX() && y >= w.getY()
                    && x < w.getX() + w.getWidth() && y < w.getY() + w.getHeight()) return describe(w);
        }
        return "no widget";
    }

    /** A popup's, area's or toast's text (its text, string and string-list fields), with its int fields if asked. */
    private static String fields(Object o, boolean ints) {
        List<String> parts = new ArrayList<>();
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = field(o, f);
                if (v instanceof Component text) parts.add(f.getName() + "=\"" + text.getString() + "\"");
                else if (v instanceof String || ints && v instanceof Integer) parts.add(f.getName() + "=" + v);
                else if (v instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof String) parts.add(f.getName() + "=" + list);
            }
        }
        return String.join(" ", parts);
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return field(o, c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        return null;
    }

    private static Object field(Object o, Field f) {
        try {
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static String name(Screen screen) {
        return screen == null ? "no screen" : screen.getClass().getSimpleName();
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    private static void out(String text) {
        System.out.println("[input] " + text.replace("\n", "\\n"));
    }

    private static Map<String, Integer> glfwConstants(String prefix) {
        Map<String, Integer> map = new TreeMap<>();
        try (InputStream in = GLFW.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (name.startsWith(prefix) && value instanceof Integer code) map.put(name.substring(prefix.length()), code);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
