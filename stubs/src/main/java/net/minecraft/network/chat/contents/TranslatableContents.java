// Stand-in for the host's TranslatableContents: a key resolved through the mod's en_us.json (read from the class path).
package net.minecraft.network.chat.contents;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    /** Keys asked for and found in no language file; for checking the language file. */
    public static final Set<String> MISSING = new ConcurrentSkipListSet<>();
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String resolve() {
        String pattern = language().get(key);
        if (pattern == null) {
            MISSING.add(key);
            return key;
        }
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg;
            if (m.group(2).equals("%")) {
                arg = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object a = i < args.length ? args[i] : null;
                arg = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(arg));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            // The few host keys the stand-in's own screens use.
            language.put("gui.back", "Back");
            language.put("gui.cancel", "Cancel");
            language.put("gui.done", "Done");
            language.put("selectWorld.backupJoinSkipButton", "Just Load");
            try (InputStream in = TranslatableContents.class.getResourceAsStream("/assets/justreplay/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var e : json.entrySet()) language.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception e) {
                throw new IllegalStateException("unreadable language file", e);
            }
        }
        return language;
    }
}
