package me.welbevik.unbound.example.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/// The start serves the mixin configs with `defaultRequire` 0, so an injection that finds no target is skipped
/// without a word where the loaders (with the configs' own `defaultRequire`) fail. After Mixin has applied a
/// class, each injection into it that is required and whose handler nothing in the class calls is reported.
final class InjectionAudit {

    /// Each config's own `defaultRequire`, by the config's mixin package, as read before the start set it to 0.
    static final Map<String, Integer> DEFAULT_REQUIRE = new ConcurrentHashMap<>();

    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final Set<String> INJECTORS = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Inject;", "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;", "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;", "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;", "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;", "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;", "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;");

    private InjectionAudit() {}

    static void check(String target, byte[] transformed) {
        ClassNode applied = new ClassNode();
        new ClassReader(transformed).accept(applied, ClassReader.SKIP_FRAMES);
        // Mixin marks every method it merges into a class with the mixin it came from.
        Set<String> mixins = new TreeSet<>();
        for (MethodNode method : applied.methods) {
            AnnotationNode merged = annotation(method, Set.of(MERGED));
            if (merged != null) mixins.add((String) value(merged, "mixin"));
        }
        for (String mixin : mixins) {
            for (MethodNode handler : mixinClass(mixin).methods) {
                AnnotationNode injector = annotation(handler, INJECTORS);
                if (injector == null) continue;
                Object require = value(injector, "require");
                if ((require != null ? (Integer) require : defaultRequire(mixin)) > 0 && !called(applied, handler)) {
                    System.err.println("[mixinstart] skipped " + mixin.substring(mixin.lastIndexOf('.') + 1) + "." + handler.name
                            + " (method " + value(injector, "method") + ") in " + target + ": no target found");
                }
            }
        }
    }

    private static int defaultRequire(String mixin) {
        for (Map.Entry<String, Integer> config : DEFAULT_REQUIRE.entrySet()) {
            if (mixin.startsWith(config.getKey() + ".")) return config.getValue();
        }
        return 0;
    }

    private static ClassNode mixinClass(String name) {
        try (InputStream in = MixinStart.loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static AnnotationNode annotation(MethodNode method, Set<String> kinds) {
        for (List<AnnotationNode> list : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
            if (list == null) continue;
            for (AnnotationNode annotation : list) if (kinds.contains(annotation.desc)) return annotation;
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        return null;
    }

    /// Mixin merges every handler into the target under its own name or a prefixed one ending in `$` and its
    /// own name; an injection that found its target calls it from there.
    private static boolean called(ClassNode applied, MethodNode handler) {
        for (MethodNode method : applied.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(applied.name) && call.desc.equals(handler.desc)
                        && (call.name.equals(handler.name) || call.name.endsWith("$" + handler.name))) return true;
            }
        }
        return false;
    }
}
