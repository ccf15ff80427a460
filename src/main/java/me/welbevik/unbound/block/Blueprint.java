package me.welbevik.unbound.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A multiblock as data: a heart block plus pieces at offsets from it, laid out per facing and
 * cached.
 */
public final class Blueprint {
	/// The world side a blueprint is drawn for.
	public static final Direction SHOWN = Direction.SOUTH;

	public enum Turn {
		/// Unchanged by a quarter turn, so nothing orients.
		NONE,
		/// Not symmetric -- the pieces keep their stored offsets whatever the heart faces.
		WORLD,
		/// The whole frame turns with the heart's own facing.
		HEART
	}

	/// One block of the structure, at an offset from the heart.
	public record Piece(BlockPos offset, Block block, BlockState shown, boolean pad) {
		public Piece(BlockPos offset, Block block) {
			this(offset, block, block.defaultBlockState(), false);
		}
	}

	private final String id;
	private final Block heart;
	private final Turn turn;
	private final Function<Direction, List<Piece>> layout;
	private final Set<Block> parts;
	private final @Nullable String padNote;

	/// Keyed by facing, since HEART layouts are built per facing.
	private final Map<Direction, List<Piece>> cache = new EnumMap<>(Direction.class);

	public Blueprint(String id, Block heart, Turn turn, Function<Direction, List<Piece>> layout, Set<Block> parts, @Nullable String padNote) {
		this.id = id;
		this.heart = heart;
		this.turn = turn;
		this.layout = layout;
		this.parts = parts;
		this.padNote = padNote;
	}

	public String id() {
		return id;
	}

	public Block heart() {
		return heart;
	}

	public Turn turn() {
		return turn;
	}

	/// Translation key naming the pad this structure needs, or null.
	public @Nullable String padNote() {
		return padNote;
	}

	/// The pieces as laid along `facing`. Only HEART blueprints turn; the rest are
	/// always read as [#SHOWN].
	public List<Piece> pieces(Direction facing) {
		// Vertical facings and every non-HEART turn share the SHOWN entry, so the cache holds at
		// most four lists.
		final Direction key = turn == Turn.HEART && facing.getAxis().isHorizontal() ? facing : SHOWN;
		// EnumMap is not thread-safe, so lookups hold its lock. The layout function therefore runs
		// at most once per key.
		synchronized (cache) {
			// Stored as an immutable copy, so callers cannot change the cached pieces.
			return cache.computeIfAbsent(key, f -> List.copyOf(layout.apply(f)));
		}
	}

	public List<Piece> pieces() {
		return pieces(SHOWN);
	}

	public BlockState heartShown(Direction facing) {
		// trySetValue leaves the default state as it is when the heart has no horizontal facing.
		return heart.defaultBlockState().trySetValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, facing);
	}

	/// True for the block a piece wants, or for any of the structure's part blocks.
	public boolean fits(BlockState state, Piece piece) {
		return state.is(piece.block()) || parts.contains(state.getBlock());
	}

	/// Heart included.
	public int size() {
		// Counts only the SHOWN layout.
		return pieces().size() + 1;
	}

	/// Lowest and highest piece height, with the heart at 0.
	public int[] heights() {
		// Starting both at 0 keeps the heart's own layer in the span: pieces that all sit above
		// give {0, high}.
		int low = 0;
		int high = 0;
		for (Piece piece : pieces()) {
			low = Math.min(low, piece.offset().getY());
			high = Math.max(high, piece.offset().getY());
		}
		return new int[]{low, high};
	}

	/// Whether a quarter turn about the vertical axis leaves the pieces unchanged.
	public static boolean symmetric(List<Piece> pieces) {
		final List<String> a = new ArrayList<>();
		final List<String> b = new ArrayList<>();
		for (Piece piece : pieces) {
			final BlockPos o = piece.offset();
			a.add(o.getX() + "," + o.getY() + "," + o.getZ() + "," + piece.block());
			// (x, y, z) becomes (-z, y, x), a quarter turn about Y. For example, (1,0,0) becomes
			// (0,0,1).
			b.add(-o.getZ() + "," + o.getY() + "," + o.getX() + "," + piece.block());
		}

		// Compared as sets, so order does not matter and duplicate pieces count once.
		return Set.copyOf(a).equals(Set.copyOf(b));
	}
}
