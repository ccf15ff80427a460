package me.welbevik.unbound.mc.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.function.Function;

import me.welbevik.unbound.mixin.SurfaceContextAccessor;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * A surface condition we define.
 *
 * <p>Vanilla declares {@link SurfaceRules.ConditionSource} as {@code Context -> Condition}. The
 * context is not public, so {@link Input} exposes the parts of it a condition reads, and the
 * vanilla types are bridged with dynamic proxies.
 */
public interface CustomCondition {
    /**
     * This is the holder-aware density codec, so a condition can name a registered density or
     * define one inline.
     */
    Codec<DensityFunction> DENSITY = DensityFunction.HOLDER_HELPER_CODEC;

    /**
     * A condition bound to a surface context. Built once per context, then tested per block.
     */
    @FunctionalInterface
    interface Test {
        boolean test();
    }

    /**
     * A density value as a surface rule sees it.
     */
    @FunctionalInterface
    interface Value {
        float get();
    }

    /**
     * The public face of the surface context.
     */
    final class Input {
        private final SurfaceContextAccessor context;

        Input(Object surface) {
            context = (SurfaceContextAccessor) surface;
        }

        /**
         * {@code field} wired against this world's random state (see {@link NoiseWiring}).
         *
         * <p>The result is cached on the Y the context last moved to.
         */
        public Value density(DensityFunction field) {
            // Each call wires the field again and returns a new cache, so call density once while
            // compiling rather than once per test.
            DensityFunction wired = ((NoiseWiring) (Object) context.unbound$randomState()).unbound$wire(field);
            return new Value() {
                // Because of the sentinel, the first get computes instead of returning the default
                // zero.
                private long y = Long.MIN_VALUE;
                private float value;

                @Override
                public float get() {
                    // The value is recomputed only when the context's lastUpdateY changes.
                    // Repeated tests at one step reuse it.
                    if (context.unbound$lastUpdateY() != y) {
                        y = context.unbound$lastUpdateY();
                        value = (float) wired.compute(new DensityFunction.SinglePointContext(
                                context.unbound$blockX(), context.unbound$blockY(), context.unbound$blockZ()));
                    }
                    return value;
                }
            };
        }
    }

    /** This condition's reading of the context. */
    Test compile(Input input);

    /** The codec naming this condition's type. */
    MapCodec<? extends CustomCondition> type();

    /** Bridge a condition codec to a vanilla {@link SurfaceRules.ConditionSource} codec. The
     *  dispatch codec the proxies report is built once per type. */
    static <C extends CustomCondition> MapCodec<SurfaceRules.ConditionSource> sources(MapCodec<C> codec) {
        // The holder exists before xmap, so proxies built during decoding can reach dispatch,
        // which is assigned just below.
        Bridge.Codecs codecs = new Bridge.Codecs();
        MapCodec<SurfaceRules.ConditionSource> sourceCodec =
                codec.xmap(condition -> Bridge.source(condition, codecs), Bridge::unwrap);
        // The dispatch codec needs sourceCodec, and sourceCodec needs the holder, so dispatch has
        // to be assigned late.
        codecs.dispatch = KeyDispatchDataCodec.of(sourceCodec);
        return sourceCodec;
    }

    final class Bridge {
        /** The condition type {@link SurfaceRules.ConditionSource} produces, read from its
         *  {@code Function<Context, Condition>} supertype. */
        private static final Class<?> CONDITION;

        static {
            // The Condition interface is not public, so it is found reflectively; failing at load
            // beats failing later.
            Class<?> condition = null;
            // This scans ConditionSource's generic supertypes for Function<Context, Condition>.
            for (Type type : SurfaceRules.ConditionSource.class.getGenericInterfaces()) {
                if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Function.class) {
                    // Type argument 1 is the Condition type, and argument 0 is the Context type.
                    condition = (Class<?>) parameterized.getActualTypeArguments()[1];
                }
            }
            // If the supertype is missing, class loading fails here instead of at the first proxy.
            if (condition == null) {
                throw new IllegalStateException("SurfaceRules.ConditionSource is not a Function<Context, Condition>");
            }
            CONDITION = condition;
        }

        private Bridge() {}

        static final class Codecs {
            /** The dispatch codec shared by every source of one type. */
            KeyDispatchDataCodec<SurfaceRules.ConditionSource> dispatch;
        }

        /** The vanilla source wrapping {@code condition}. */
        static SurfaceRules.ConditionSource source(CustomCondition condition, Codecs codecs) {
            // The proxy is defined through SurfaceRules' class loader, which can see
            // ConditionSource.
            return (SurfaceRules.ConditionSource) Proxy.newProxyInstance(
                    SurfaceRules.class.getClassLoader(),
                    new Class<?>[] {SurfaceRules.ConditionSource.class},
                    new SourceHandler(condition, codecs));
        }

        /** Recover the condition {@link #source} wrapped. */
        @SuppressWarnings("unchecked")
        static <C extends CustomCondition> C unwrap(SurfaceRules.ConditionSource source) {
            // Only proxies made by source carry a SourceHandler. Any other source, including a
            // vanilla one, is rejected during encoding.
            if (Proxy.isProxyClass(source.getClass())
                    && Proxy.getInvocationHandler(source) instanceof SourceHandler handler) {
                return (C) handler.condition;
            }
            throw new IllegalArgumentException("Not a mod condition: " + source);
        }

        private record SourceHandler(CustomCondition condition, Codecs codecs) implements InvocationHandler {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // equals, hashCode and toString are answered here and are never passed to the
                // condition.
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(this, proxy, method, args);
                }
                // Default interface methods run their own bodies against the proxy.
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                // Any non-default method with exactly one argument is taken to be apply(Context).
                // Compile runs once per call.
                if (args != null && args.length == 1) {
                    // Vanilla's apply(Context): bind the condition to the context.
                    Test test = condition.compile(new Input(args[0]));
                    // The Condition proxy is built through Condition's own loader, since that type
                    // was only found reflectively.
                    return Proxy.newProxyInstance(
                            CONDITION.getClassLoader(), new Class<?>[] {CONDITION}, new TestHandler(test));
                }
                // codec() returns the shared dispatch codec so vanilla encodes the source under
                // this type.
                if (method.getReturnType() == KeyDispatchDataCodec.class) {
                    return codecs.dispatch;
                }
                // Any other method fails loudly instead of returning a wrong default.
                throw new UnsupportedOperationException(method.toString());
            }
        }

        /** The vanilla condition a {@link SourceHandler} builds: every call answers the test. */
        private record TestHandler(Test test) implements InvocationHandler {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(this, proxy, method, args);
                }
                // Every non-Object call returns the test result, which covers Condition's
                // no-argument test().
                return test.test();
            }
        }

        private static Object objectMethod(Object self, Object proxy, Method method, Object[] args) {
            // Identity equality and hash; toString describes the handler.
            return switch (method.getName()) {
                // Equality is by identity: a proxy equals only itself.
                case "equals" -> args[0] == proxy;
                case "hashCode" -> System.identityHashCode(proxy);
                default -> self.toString();
            };
        }
    }
}
