package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.welbevik.unbound.api.UnboundAddon;
import me.welbevik.unbound.example.addon.StartAddon;
import me.welbevik.unbound.example.mixin.MixinStart;

import org.junit.jupiter.api.Test;

/// J1, J2: each loader's start as the example runs it, the mod's mixins applied (once per JVM, so each in its own
/// process), through ModCommon.init to the start-up line and the server's data load, then commands typed at the
/// console. J15: an addon jar on the start's class path is found as each loader finds mods, and loaded.
class StartTest {

    private static String start(String loader) throws Exception {
        // The start puts the loader's own resources beside the mod: the tests' ones (and the tests) stay off its
        // class path; the addon jar goes on it.
        String classPath = Stream.concat(Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                        .filter(entry -> !entry.replace('\\', '/').matches(".*/(src/(fabric|neoforge)/resources|test-classes)/?")),
                        Stream.of(addonJar().toString()))
                .collect(Collectors.joining(File.pathSeparator));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.slf4j.simpleLogger.log.Unbound=debug", "-cp", classPath,
                MixinStart.class.getName(), loader)
                .redirectErrorStream(true).start();
        try (var console = process.getOutputStream()) {
            console.write("unbound progress grant x\nunbound event list\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), out);
        return out;
    }

    /// StartAddon in a mod jar of its own, described for both loaders, with a data pack of one environment file.
    private static Path addonJar() throws Exception {
        String type = StartAddon.class.getName().replace('.', '/') + ".class";
        Path jar = Files.createTempFile("startaddon", ".jar");
        jar.toFile().deleteOnExit();
        Map<String, byte[]> entries = Map.of(
                "fabric.mod.json", ("{\"schemaVersion\": 1, \"id\": \"startaddon\", \"version\": \"1\", \"entrypoints\": {\"unbound\": [\""
                        + StartAddon.class.getName() + "\"]}}").getBytes(StandardCharsets.UTF_8),
                "META-INF/neoforge.mods.toml", "[[mods]]\nmodId = \"startaddon\"\n".getBytes(StandardCharsets.UTF_8),
                "META-INF/services/" + UnboundAddon.class.getName(), StartAddon.class.getName().getBytes(StandardCharsets.UTF_8),
                "data/startaddon/environment/dimension/glow.json", "{}".getBytes(StandardCharsets.UTF_8));
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
             InputStream in = StartTest.class.getClassLoader().getResourceAsStream(type)) {
            out.putNextEntry(new JarEntry(type));
            in.transferTo(out);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return jar;
    }

    private static void assertStarted(String out, String platform) {
        assertTrue(out.contains("Unbound 0.13.0 initialized on " + platform), out);
        assertTrue(out.contains("+ x"), out);
        // J15: the addon's register ran with its own namespace, and the event it added is listed in its world
        assertTrue(out.contains("Addons: [startaddon]"), out);
        assertTrue(out.contains("startaddon:glow"), out);
        // J34, J40: the client received the data pack's recipes its loader synchronizes: the crusher's book has them
        assertTrue(Pattern.compile("Crusher recipes \\(client\\): [1-9]\\d* exact, [1-9]\\d* by tag").matcher(out).find(), out);
    }

    @Test
    void j1_fabricStartsTheModAndItsCommandsAnswer() throws Exception {
        assertStarted(start("fabric"), "Fabric");
    }

    @Test
    void j2_neoForgeStartsTheModAndItsCommandsAnswer() throws Exception {
        assertStarted(start("neoforge"), "NeoForge");
    }
}
