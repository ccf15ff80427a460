package me.welbevik.unbound.client.observe;

import com.mojang.blaze3d.platform.Window;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Projects sky directions onto the screen and back, from the main camera's
 * matrices, in the units of the given view.
 */
public final class SkyView {

    private final Matrix4f matrix = new Matrix4f();
    private final Vector4f point = new Vector4f();
    private final Vector3f aim = new Vector3f();
    private final Vector3f left = new Vector3f();
    private final Vector3f up = new Vector3f();

    private final int width;
    private final int height;
    private final float screenWidth;
    private final float screenHeight;
    private final float spreadX;
    private final float spreadY;
    private final float pixelsPerDegree;

    public SkyView(Ui.View view) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        camera.getViewRotationProjectionMatrix(matrix);
        aim.set(camera.forwardVector());
        left.set(camera.leftVector());
        up.set(camera.upVector());

        width = view.width();
        height = view.height();

        Window window = Minecraft.getInstance().getWindow();
        float scale = view.scale() * window.getGuiScale();
        screenWidth = window.getWidth() / scale;
        screenHeight = window.getHeight() / scale;

        // How far the side and up axes spread on screen per unit of depth along the
        // aim, read back out of the projection; direction() inverts with these.
        float w = point.set(aim, 0).mul(matrix).w;
        spreadX = point.set(left, 0).mul(matrix).x / -w;
        spreadY = point.set(up, 0).mul(matrix).y / w;

        // Half the height over tan(fov / 2) is the focal length in screen units, and π / 180 turns
        // it into units per degree. For fov 70 and height 240: 120 / 0.700 ≈ 171.4, times 0.01745
        // ≈ 2.99.
        pixelsPerDegree = (float)(screenHeight / 2.0 / Math.tan(Math.toRadians(camera.getFov() / 2.0))
                * Math.PI / 180);
    }

    public int width() { return width; }
    public int height() { return height; }

    public float centerX() { return screenWidth / 2; }
    public float centerY() { return screenHeight / 2; }

    /** The direction the image looks along; the centre of it. */
    public Vector3f aim() { return aim; }

    /** Screen units per degree, at the centre. */
    public float pixelsPerDegree() { return pixelsPerDegree; }

    /** Into {@code out}, which is {@code {x, y}}; false if behind the eye. */
    public boolean project(Vector3f direction, float[] out) {
        // The matrix holds only rotation and projection, so the distance of 100 just needs to be
        // positive.
        point.set(direction.x * 100, direction.y * 100, direction.z * 100, 1);
        matrix.transform(point);
        // Directions at or behind the eye plane have no screen position.
        if (point.w <= 0.001f) return false;
        out[0] = (point.x / point.w * 0.5f + 0.5f) * screenWidth;
        // Screen y grows downward, while clip y grows upward.
        out[1] = (0.5f - point.y / point.w * 0.5f) * screenHeight;
        return true;
    }

    /** The direction that screen point looks along, into {@code into}. */
    public Vector3f direction(float x, float y, Vector3f into) {
        // This inverts the spreads read in the constructor. The result is normalized, so only the
        // ratio to the aim matters.
        float ax = (x / screenWidth * 2 - 1) / spreadX;
        float ay = (1 - y / screenHeight * 2) / spreadY;
        return into.set(aim)
                .add(-left.x * ax, -left.y * ax, -left.z * ax)
                .add(up.x * ay, up.y * ay, up.z * ay)
                .normalize();
    }

    /**
     * The on-screen direction from the centre toward {@code lookedAt}, as a unit
     * {@code {x, y}}; straight up when it lies along the aim.
     */
    public void toward(Vector3f lookedAt, float[] into) {
        // Signs are chosen so positive x points right and positive y points down on screen.
        float horizontal = -lookedAt.dot(left);
        float vertical = -lookedAt.dot(up);
        float length = (float)Math.hypot(horizontal, vertical);
        // Along the aim there is no direction, so {0, -1}, up on screen, is used.
        if (length < 0.0001f) {
            into[0] = 0;
            into[1] = -1;
            return;
        }
        into[0] = horizontal / length;
        into[1] = vertical / length;
    }

    public boolean onScreen(float x, float y, float margin) {
        return x > -margin && y > -margin
                && x < screenWidth + margin && y < screenHeight + margin;
    }
}
