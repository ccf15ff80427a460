package me.welbevik.unbound.mc.render;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Copies depth buffers between render targets.
 * The depth is copied only if source and target have the same depth format, otherwise it <b>warns</b> once.
 * Formats read from GL are cached per target.
 */
public final class DepthCopy {

    /**
     * How many calls a cached format is trusted before it is read from GL again.
     */
    private static final int RECHECK = 120;

    /**
     * Weak keys let a dropped target leave the cache with it.
     */
    private static final Map<RenderTarget, Known> KNOWN = new MapMaker().weakKeys().makeMap();
    private static boolean warned;

    /**
     * A cached depth format together with the state of the target it was read for.
     */
    private record Known(int texture, int width, int height, boolean stencil, int format, int checkedAt) {
    }

    /**
     * {@code RenderTarget.isStencilEnabled()}, if present.
     */
    private static final @Nullable MethodHandle STENCIL = stencilProbe();

    /**
     * Counter of the copy calls, by which the age of the cached formats is measured.
     */
    private static int calls;

    /**
     * Looked up reflectively; null when the method is absent, and stencil() then reports false.
     */
    private static @Nullable MethodHandle stencilProbe() {
        try {
            return MethodHandles.publicLookup()
                    .findVirtual(RenderTarget.class, "isStencilEnabled", MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Whether the target has its stencil enabled, false when that cannot be found out.
     */
    private static boolean stencil(RenderTarget target) {
        if (STENCIL == null) {
            return false;
        }

        try {
            // invokeExact needs the exact (RenderTarget)boolean shape that the lookup used.
            return (boolean) STENCIL.invokeExact(target);
        } catch (Throwable e) {
            return false;
        }
    }

    private DepthCopy() {
    }

    /**
     * The internal format of the target's depth texture at level 0, as read from GL,
     * or 0 if the target has no depth at all.
     * The result is cached while the target's texture, size and stencil stay the same, for up to {@link #RECHECK} calls.
     */
    public static int format(RenderTarget target) {
        // A target without depth, or without a depth texture id, reports 0 and is never cached.
        if (!target.useDepth || target.getDepthTextureId() <= 0) {
            return 0;
        }

        Known known = KNOWN.get(target);
        boolean stencil = stencil(target);
        // Only copy() moves the call counter, so a cached format ages only with copies, not with
        // calls here.
        if (known != null
                && known.texture() == target.getDepthTextureId()
                && known.width() == target.width && known.height() == target.height
                && known.stencil() == stencil
                && calls - known.checkedAt() < RECHECK) {
            return known.format();
        }

        GlStateManager._bindTexture(target.getDepthTextureId());
        int format = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        // Leaves texture 0 bound, not whatever was bound before.
        GlStateManager._bindTexture(0);

        KNOWN.put(target, new Known(target.getDepthTextureId(), target.width, target.height, stencil, format, calls));
        return format;
    }

    /**
     * A target with depth of the size of the source, reused for as long as it already fits.
     * With {@link #match} on, its depth texture is given the same format as the source's.
     */
    public static RenderTarget like(@Nullable RenderTarget target, RenderTarget source) {
        // With match off the format is 0, and any target of the right size is reused.
        int format = match ? format(source) : 0;
        if (target != null && target.width == source.width && target.height == source.height
                && (format == 0 || format(target) == format)) {
            return target;
        }

        if (target != null) {
            target.destroyBuffers();
        }

        // Reaching here destroys the old target's buffers, so callers must use only the returned
        // target.
        target = new TextureTarget(source.width, source.height, true, Minecraft.ON_OSX);
        if (format != 0 && format(target) != format) {
            // A stencil format needs the combined depth-stencil upload; the 32F one needs its own
            // packed pixel type, and plain depth uses float.
            boolean stencil = format == GL30.GL_DEPTH_STENCIL
                    || format == GL30.GL_DEPTH24_STENCIL8
                    || format == GL30.GL_DEPTH32F_STENCIL8;
            int type = format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                    : stencil ? GL30.GL_UNSIGNED_INT_24_8
                    : GL11.GL_FLOAT;

            GlStateManager._bindTexture(target.getDepthTextureId());
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, format, target.width, target.height, 0,
                    stencil ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT, type, null);
            GlStateManager._bindTexture(0);
            // The texture id is unchanged, so the stale cached entry has to go for the next read
            // to see the new format.
            KNOWN.remove(target);
        }

        return target;
    }

    /**
     * Copies the depth buffer of the source into the target; with {@link #verify} on, GL errors of the copy are counted and logged.
     */
    public static boolean copy(RenderTarget target, RenderTarget source) {
        // Counted before the format checks so cached formats age with each attempt.
        calls++;

        int format = match ? format(target) : 0;
        int sourceFormat = match ? format(source) : 0;
        // A format of 0 means no depth or match off, and the copy then goes ahead.
        if (format != 0 && sourceFormat != 0 && format != sourceFormat) {
            // Warns once for the whole run; every later mismatch is skipped silently.
            if (!warned) {
                warned = true;
                ModCommon.LOGGER.warn("Depth copy skipped: depth formats differ "
                        + "(from 0x{} to 0x{}; another mod changed a frame, e.g. enableStencil)",
                        Integer.toHexString(sourceFormat), Integer.toHexString(format));
            }

            return false;
        }

        if (!verify) {
            target.copyDepthFrom(source);
            return true;
        }

        copies++;

        // Drains earlier errors so the error read after the copy belongs to the copy.
        while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // clear errors left over from before the copy
        }

        target.copyDepthFrom(source);

        int error = GL11.glGetError();
        // Logs the 1st, 101st, 201st and later errors; errors is raised before the log, so the
        // first line reports 1.
        if (error != GL11.GL_NO_ERROR && errors++ % 100 == 0) {
            ModCommon.LOGGER.warn("Depth copy GL error 0x{} (from 0x{} to 0x{}), {} so far",
                    Integer.toHexString(error), Integer.toHexString(format(source)), Integer.toHexString(format(target)), errors);
        }

        return error == GL11.GL_NO_ERROR;
    }

    /**
     * Whether the depth formats are compared before copying.
     */
    public static boolean match = true;
    /**
     * Whether copies are checked for GL errors.
     */
    public static boolean verify;
    /**
     * How many checked copies were made.
     */
    public static int copies;
    /**
     * How many checked copies ended with a GL error.
     */
    public static int errors;
}
