package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL32;

/**
 * A vertex-array object in front of a VBO, drawn with Mojang's shared quad indices.
 */
public final class MeshBuffer implements AutoCloseable {
	private final VertexFormat format;

	private final int indices;

	private final int usage;

	private final int initial;

	private int vao = -1;

	private int vbo = -1;

	/** The size the VBO has been grown to, so uploads reuse it. */
	private long capacity;

	private MeshBuffer(VertexFormat format, int indices, int usage, int initial) {
		this.format = format;
		this.indices = indices;
		this.usage = usage;
		this.initial = initial;
	}

	/** A static buffer baked from a finished mesh. */
	public static MeshBuffer of(String label, MeshData mesh) {
		var buffer = new MeshBuffer(mesh.drawState().format(), mesh.drawState().indexCount(), GL15.GL_STATIC_DRAW, 0);
		buffer.upload(mesh.vertexBuffer());
		return buffer;
	}

	/** A buffer that is rewritten every frame. */
	public static MeshBuffer stream(String label, int initial) {
		return new MeshBuffer(DefaultVertexFormat.POSITION_TEX_COLOR, 0, GL15.GL_STREAM_DRAW, initial);
	}

	/** A quads builder into the buffer format an engine mesh names. */
	public static BufferBuilder begin(ByteBufferBuilder memory, MeshFormat format) {
		return new BufferBuilder(memory, VertexFormat.Mode.QUADS, vertex(format));
	}

	/** Bytes in one vertex of the format. */
	public static int vertexSize(MeshFormat format) {
		return vertex(format).getVertexSize();
	}

	/**
	 * Whether a buffer can be filled by one byte copy: the format is the packed
	 * position-UV-color layout with the given stride, on a little-endian machine.
	 */
	public static boolean packed(MeshFormat format, int stride) {
		if (format != MeshFormat.POSITION_TEX_COLOR) {
			return false;
		}
		var vertex = vertex(format);

		// The bytes are copied raw, so the machine must be little-endian and the layout fixed: 12
		// bytes of position, 8 of UV, color at byte 20.
		return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
				&& vertex.getVertexSize() == stride
				&& vertex.getElements().size() == 3
				&& vertex.getOffset(VertexFormatElement.POSITION) == 0
				&& vertex.getOffset(VertexFormatElement.UV0) == 12
				&& vertex.getOffset(VertexFormatElement.COLOR) == 20;
	}

	static VertexFormat vertex(MeshFormat format) {
		return switch (format) {
			case POSITION_TEX_COLOR -> DefaultVertexFormat.POSITION_TEX_COLOR;
			case POSITION_COLOR -> DefaultVertexFormat.POSITION_COLOR;
			case ENTITY -> DefaultVertexFormat.NEW_ENTITY;
		};
	}

	/** Writes a packed batch; returns the bytes uploaded. */
	public int write(ByteBuffer data) {
		var bytes = data.remaining();

		// An empty batch creates no GL objects and leaves ready() false.
		if (bytes > 0) {
			upload(data);
		}

		return bytes;
	}

	/** Whether anything has been uploaded yet. */
	public boolean ready() {
		return vbo >= 0;
	}

	public int indices() {
		return indices;
	}

	/** The whole quads in the buffer. */
	public int quads() {
		// Each quad is two triangles, 6 indices: 600 indices are 100 quads. Stream buffers have 0
		// indices, so 0 quads.
		return indices / 6;
	}

	private void upload(ByteBuffer data) {
		RenderSystem.assertOnRenderThread();
		var size = data.remaining();

		if (vao < 0) {
			vao = GlStateManager._glGenVertexArrays();
			vbo = GlStateManager._glGenBuffers();
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			// The attribute layout is recorded in the VAO, so it is set up only when the VAO is
			// created.
			format.setupBufferState();
		} else {
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		}

		if (size > capacity) {
			// The first allocation takes the larger of initial and the batch, and later ones
			// double, but never below the batch. With initial 4096: 1000 bytes gives 4096, 5000
			// gives 8192, 20000 gives 20000. The store never shrinks.
			capacity = Math.max(size, capacity == 0 ? Math.max(initial, size) : capacity * 2);
			GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, capacity, usage);
		}

		// Writes always start at offset 0 and cover only data's remaining bytes; older bytes past
		// that stay in the store.
		GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);
		GlStateManager._glBindVertexArray(0);
		// Vanilla caches which buffers are bound, and binding ours behind its back makes that
		// cache stale; invalidating forces its next upload to rebind.
		BufferUploader.invalidate();
	}

	void draw(ShaderInstance shader, Matrix4f modelView, int first, int indices) {
		if (vao < 0 || indices <= 0) {
			return;
		}

		GlStateManager._glBindVertexArray(vao);

		var ebo = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
		ebo.bind(indices);

		shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, RenderSystem.getProjectionMatrix(), Minecraft.getInstance().getWindow());

		shader.apply();
		// The shared quad indices start at vertex 0; first shifts them by a base vertex, so it
		// counts vertices, not indices.
		GL32.glDrawElementsBaseVertex(GL11.GL_TRIANGLES, indices, ebo.type().asGLType, 0, first);
		shader.clear();

		GlStateManager._glBindVertexArray(0);
		BufferUploader.invalidate();
	}

	int stride() {
		return format.getVertexSize();
	}

	@Override
	public void close() {
		// Resetting capacity makes a later upload allocate storage again for the new VBO. Closing
		// twice does nothing.
		if (vbo >= 0) {
			RenderSystem.glDeleteBuffers(vbo);
			RenderSystem.glDeleteVertexArrays(vao);
			vbo = -1;
			vao = -1;
			capacity = 0;
		}
	}
}
