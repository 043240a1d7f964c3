/*
 * Runs the built mod in a separate JVM and gathers what it prints, with helpers that write mod
 * jars and job files for such runs. run builds a java command from system properties, starts it in
 * the game folder, feeds the typed input over stdin and waits up to three minutes for it to quit,
 * draining its merged output on another thread meanwhile. drawn splits that output into the blocks
 * each typed text command printed.
 */
package com.sytelix.justreplay;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Starts the built mod jar on the stand-in host in its own JVM, as the README's start command does. */
public final class HostLaunch {

    /** What the game printed, and the game directory it ran in. */
    public record Result(String output, Path gameDir) {
        public boolean printed(String text) {
            return output.contains(text);
        }

        /** The lines drawn after each typed "text" command. */
        public List<List<String>> drawn() {
            List<List<String>> blocks = new ArrayList<>();
            List<String> block = null;
            for (String line : output.lines().toList()) {
                if (line.matches("\\[input\\] text \\d+")) {
                    blocks.add(block = new ArrayList<>());
                } else if (block != null && line.startsWith("[input]   ")) {
                    block.add(line.substring(10));
                } else if (line.startsWith("[input] ")) {
                    block = null;
                }
            }
            return blocks;
        }
    }

    /** Runs launches side by side, each on its own thread ({@link #run} reads output on the common pool). */
    public static final Executor BESIDE = r -> Thread.ofPlatform().daemon().start(r);

    private HostLaunch() {
    }

    /** Runs the game on {@code loader} with the typed {@code input} lines and JVM options, until it quits. */
    public static Result run(String loader, Path gameDir, String input, String... jvmOptions) throws Exception {
        return run(loader, List.of(), gameDir, input, jvmOptions);
    }

    /** The same with other mods' jars installed beside the mod, each as a further {@code --mod}. */
    public static Result run(String loader, List<Path> otherMods, Path gameDir, String input, String... jvmOptions)
            throws Exception {
        // The host jar followed by the class path text read from the file that host.classpath
        // names, trimmed of surrounding whitespace.
        String classpath = System.getProperty("host.jar") + File.pathSeparator
                + Files.readString(Path.of(System.getProperty("host.classpath"))).trim();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", classpath, "stubs.launch.Launch", "--loader", loader,
                "--mod", Path.of(System.getProperty("mod.jars"), "justreplay-" + loader + ".jar").toString(),
                "--gameDir", gameDir.toString()));
        for (Path mod : otherMods) command.addAll(List.of("--mod", mod.toString()));
        Files.createDirectories(gameDir);
        // Merging stderr into stdout lets one reader drain both; that reader starts before the
        // input is written and before the wait, so a full pipe cannot stall the game.
        Process process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        // After three minutes the game is killed, and up to five more seconds go to collecting
        // what it had printed for the error message.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The game did not quit:\n" + output.get(5, TimeUnit.SECONDS));
        }
        return new Result(output.get(), gameDir);
    }

    /** Writes a mod jar holding the given entries (name to content). */
    public static Path jar(Path file, Map<String, byte[]> entries) throws IOException {
        // Entries are written in the map's iteration order, which for a HashMap is unspecified.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return file;
    }

    /** Writes a scene job file and gives the JVM option that runs it. */
    public static String job(Path dir, String json) throws IOException {
        // writeString returns the path it wrote, so the option reads
        // -Djustreplay.job=<dir>/job.json; a second job written to the same folder overwrites the
        // first.
        return "-Djustreplay.job=" + Files.writeString(dir.resolve("job.json"), json);
    }
}
