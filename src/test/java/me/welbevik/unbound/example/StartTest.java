package me.welbevik.unbound.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.welbevik.unbound.example.mixin.MixinStart;

import org.junit.jupiter.api.Test;

/// J1, J2: each loader's start as the example runs it, the mod's mixins applied (once per JVM, so each in its own
/// process), through ModCommon.init to the start-up line and the server's data load, then a command typed at the console.
class StartTest {

    private static String start(String loader) throws Exception {
        // The start puts the loader's own resources beside the mod: the tests' ones stay off its class path.
        String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.replace('\\', '/').matches(".*/src/(fabric|neoforge)/resources/?"))
                .collect(Collectors.joining(File.pathSeparator));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.slf4j.simpleLogger.log.Unbound=debug", "-cp", classPath,
                MixinStart.class.getName(), loader)
                .redirectErrorStream(true).start();
        try (var console = process.getOutputStream()) {
            console.write("unbound progress grant x\nunbound climate 0.5\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), out);
        return out;
    }

    @Test
    void j1_fabricStartsTheModAndItsCommandsAnswer() throws Exception {
        String out = start("fabric");
        assertTrue(out.contains("Unbound 0.13.0 initialized on Fabric"), out);
        assertTrue(out.contains("+ x"), out);
        assertTrue(out.contains("commands.unbound.climate[0.5]"), out);
        // J34, J40: the client received the data pack's recipes and the crusher's book has them
        assertTrue(Pattern.compile("Crusher recipes \\(client\\): [1-9]").matcher(out).find(), out);
        // J47: the data packs' environment files, read by the listener EnvReloadMixin hands the server
        assertTrue(out.contains("Environment data: 27 dimensions"), out);
    }

    @Test
    void j2_neoForgeStartsTheModAndItsCommandsAnswer() throws Exception {
        String out = start("neoforge");
        assertTrue(out.contains("Unbound 0.13.0 initialized on NeoForge"), out);
        assertTrue(out.contains("+ x"), out);
        assertTrue(Pattern.compile("Crusher recipes \\(client\\): [1-9]").matcher(out).find(), out);
    }
}
