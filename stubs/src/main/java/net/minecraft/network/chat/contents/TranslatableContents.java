// Stand-in for the host's TranslatableContents: a key resolved through a small table of host keys and the mod's en_us.json (read from the class path).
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
        // The lookup uses a fixed table plus the mod's language file, not the host's loaded
        // language; like the host, a missing key shows as itself.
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
            // %d is filled like %s here, where the host takes only %s and %% and shows the raw
            // pattern for any other.
            if (m.group(2).equals("%")) {
                arg = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives "null" here, where the host treats it as a
                // format error and shows the pattern untranslated.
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
            // The names of the blocks and entity types the host registers.
            language.put("block.minecraft.air", "Air");
            language.put("block.minecraft.bedrock", "Bedrock");
            language.put("block.minecraft.diamond_block", "Block of Diamond");
            language.put("block.minecraft.dirt", "Dirt");
            language.put("block.minecraft.gold_block", "Block of Gold");
            language.put("block.minecraft.grass_block", "Grass Block");
            language.put("block.minecraft.oak_stairs", "Oak Stairs");
            language.put("block.minecraft.red_bed", "Red Bed");
            language.put("entity.minecraft.allay", "Allay");
            language.put("entity.minecraft.armor_stand", "Armor Stand");
            language.put("entity.minecraft.bat", "Bat");
            language.put("entity.minecraft.blaze", "Blaze");
            language.put("entity.minecraft.cat", "Cat");
            language.put("entity.minecraft.chicken", "Chicken");
            language.put("entity.minecraft.cow", "Cow");
            language.put("entity.minecraft.creeper", "Creeper");
            language.put("entity.minecraft.ender_dragon", "Ender Dragon");
            language.put("entity.minecraft.enderman", "Enderman");
            language.put("entity.minecraft.falling_block", "Falling Block");
            language.put("entity.minecraft.fox", "Fox");
            language.put("entity.minecraft.ghast", "Ghast");
            language.put("entity.minecraft.hoglin", "Hoglin");
            language.put("entity.minecraft.horse", "Horse");
            language.put("entity.minecraft.iron_golem", "Iron Golem");
            language.put("entity.minecraft.minecart", "Minecart");
            language.put("entity.minecraft.phantom", "Phantom");
            language.put("entity.minecraft.pig", "Pig");
            language.put("entity.minecraft.piglin", "Piglin");
            language.put("entity.minecraft.pillager", "Pillager");
            language.put("entity.minecraft.player", "Player");
            language.put("entity.minecraft.ravager", "Ravager");
            language.put("entity.minecraft.sheep", "Sheep");
            language.put("entity.minecraft.skeleton", "Skeleton");
            language.put("entity.minecraft.vex", "Vex");
            language.put("entity.minecraft.villager", "Villager");
            language.put("entity.minecraft.warden", "Warden");
            language.put("entity.minecraft.witch", "Witch");
            language.put("entity.minecraft.wither", "Wither");
            language.put("entity.minecraft.wolf", "Wolf");
            language.put("entity.minecraft.zoglin", "Zoglin");
            language.put("entity.minecraft.zombie", "Zombie");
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
