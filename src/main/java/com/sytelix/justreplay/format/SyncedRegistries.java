/*
 * Builds, stores and checks a JSON map from each non-builtin registry's identifier to its entry
 * identifiers, listed in numeric-id order. encode builds the map from a RegistryAccess, and write
 * saves that text next to a recording. differing later reads the file back and rebuilds the map
 * from the current access. It returns the registries whose lists are not equal and logs the first
 * diverging id. I/O or parse errors are logged rather than thrown.
 */
package com.sytelix.justreplay.format;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytelix.justreplay.JustReplay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The keys of the recording host's non-builtin registries, and the check
 * of them against the host that reads the recording.
 */
public final class SyncedRegistries {
	/** Written next to the recording, read when it is opened. */
	public static final String FILE = "synced_registries.json";

	private static final Gson GSON = new Gson();

	private SyncedRegistries() {
	}

	public static String encode(RegistryAccess access) {
		return GSON.toJson(keys(access));
	}

	public static void write(Path dir, String json) {
		if (json == null) {
			return;
		}

		try {
			Files.createDirectories(dir);
			Files.write(dir.resolve(FILE), json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			JustReplay.LOGGER.warn("Cannot save the synced registry keys for {}: {}", dir, e.toString());
		}
	}

	/**
	 * The recorded registries whose keys differ from this host's:
	 * their ids may point to other entries here.
	 */
	public static List<String> differing(Path dir, RegistryAccess access) {
		List<String> result = new ArrayList<>();
		Path file = dir.resolve(FILE);

		try {
			if (!Files.exists(file)) {
				return result;
			}

			// A missing file, or JSON that parses to null, gives an empty result.
			Map<String, List<String>> recorded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), new TypeToken<Map<String, List<String>>>() {}.getType());
			if (recorded == null) {
				return result;
			}

			Map<String, List<String>> host = keys(access);
			for (var entry : recorded.entrySet()) {
				List<String> here = host.get(entry.getKey());
				// Lists compare by position, because ids are indices. A registry absent here gives
				// null and counts as differing.
				if (!entry.getValue().equals(here)) {
					result.add(entry.getKey());
					JustReplay.LOGGER.warn("Registry {} differs from the recording ({}), its content may decode wrongly", entry.getKey(), describe(entry.getValue(), here));
				}
			}
		} catch (Exception e) {
			// An error partway through returns the names found before it.
			JustReplay.LOGGER.warn("Cannot compare the synced registries of {}: {}", dir, e.toString());
		}

		return result;
	}

	private static String describe(List<String> recorded, List<String> here) {
		if (here == null) {
			return "absent here";
		}

		// Recorded [a,b,c] against [a,c] reports id 1. Against [a,b,c,d], no position differs, so
		// the sizes 3 and 4 are reported.
		int common = Math.min(recorded.size(), here.size());
		for (int i = 0; i < common; i++) {
			if (!recorded.get(i).equals(here.get(i))) {
				return "id " + i + " is " + recorded.get(i) + " in the recording, " + here.get(i) + " here";
			}
		}

		return recorded.size() + " entries in the recording, " + here.size() + " here";
	}

	/** Only the registries missing from the built-in registry root get recorded here. */
	private static Map<String, List<String>> keys(RegistryAccess access) {
		// A TreeMap keeps the JSON in sorted key order.
		Map<String, List<String>> result = new TreeMap<>();
		access.registries().forEach(entry -> {
			// A registry whose identifier is a key of the built-in registry root is left out.
			if (BuiltInRegistries.REGISTRY.containsKey(entry.key().identifier())) {
				return;
			}

			result.put(entry.key().identifier().toString(), keys(entry.value()));
		});
		return result;
	}

	private static <T> List<String> keys(Registry<T> registry) {
		List<String> keys = new ArrayList<>(registry.size());
		for (int id = 0; id < registry.size(); id++) {
			Identifier key = registry.getKey(registry.byId(id));
			// String.valueOf writes "null" for an id with no key.
			keys.add(String.valueOf(key));
		}

		return keys;
	}
}
