// Stand-in for Forge's LoadingModList: the mod files found on the class path by their META-INF/mods.toml, written from the mod's calls.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    private static final String METADATA = "META-INF/mods.toml";
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");

    private static LoadingModList instance;

    private final List<ModFileInfo> files;

    private LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
    }

    /** Before any setup, the mod files this class's loader sees. */
    public static synchronized LoadingModList get() {
        if (instance == null) {
            setup(LoadingModList.class.getClassLoader());
        }
        return instance;
    }

    /** The launch's setup: every mods file the class loader finds. */
    public static synchronized void setup(ClassLoader classes) {
        List<ModFileInfo> files = new ArrayList<>();
        try {
            Enumeration<URL> urls = classes.getResources(METADATA);
            while (urls.hasMoreElements()) {
                files.add(read(urls.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = new LoadingModList(files);
    }

    /** Reads the modId and version of each [[mods]] table. */
    private static ModFileInfo read(URL url) throws IOException {
        List<ModInfo> mods = new ArrayList<>();
        String id = null;
        String version = "0";
        boolean inMods = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().startsWith("[")) {
                    if (id != null) {
                        mods.add(new ModInfo(id, version));
                    }
                    id = null;
                    version = "0";
                    inMods = line.trim().equals("[[mods]]");
                    continue;
                }
                Matcher entry = ENTRY.matcher(line);
                if (inMods && entry.find()) {
                    if (entry.group(1).equals("modId")) {
                        id = entry.group(2);
                    } else {
                        version = entry.group(2);
                    }
                }
            }
        }
        if (id != null) {
            mods.add(new ModInfo(id, version));
        }
        return new ModFileInfo(mods);
    }

    /** The file that declares the mod, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            for (ModInfo mod : file.getMods()) {
                if (mod.getModId().equals(modId)) {
                    return file;
                }
            }
        }
        return null;
    }

    public List<ModInfo> getMods() {
        List<ModInfo> mods = new ArrayList<>();
        for (ModFileInfo file : files) {
            mods.addAll(file.getMods());
        }
        return mods;
    }
}
