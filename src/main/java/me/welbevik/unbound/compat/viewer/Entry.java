/*
 * Describes one recipe card for the viewer as placed cells plus text lines. The Builder collects
 * inputs and outputs and drops empty stacks, then build() works out each cell's pixel corner, the
 * arrow's x and the card's total height. The finished Entry splits its cells back into inputs and
 * outputs and tells a renderer where the text starts below the grid.
 */
package me.welbevik.unbound.compat.viewer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One recipe card, laid out in cell coordinates. Cells are 18px item squares;
 * the whole card is {@link #WIDTH} wide.
 */
public record Entry(List<Cell> cells, List<Component> lines, int arrowX, int time, int height) {

    /**
     * Card width in pixels; the number of output columns is whatever fits between the output start
     * and this edge.
     */
    public static final int WIDTH = 150;
    public static final int SLOT = 18;
    public static final int LINE = 10;
    public static final int ARROW = 24;
    /**
     * Inputs per row before wrapping.
     */
    private static final int ROW = 4;

    /** A cell holds alternative stacks; {@code x}/{@code y} are its top-left corner. */
    public record Cell(int x, int y, boolean output, List<ItemStack> stacks, @Nullable Component note) {
    }

    public List<Cell> inputs() {
        return this.cells.stream().filter(c -> !c.output()).toList();
    }

    public List<Cell> outputs() {
        return this.cells.stream().filter(Cell::output).toList();
    }

    /** Where the text lines start. */
    public int textTop() {
        // Text lines sit at the bottom of the card, so their total height is taken off the full
        // height; a height of 58 with two lines gives 38.
        return this.height - this.lines.size() * LINE;
    }

    public static Builder of() {
        return new Builder();
    }

    /** Builds an entry, laying inputs in rows of four and outputs to the right of the arrow. */
    public static final class Builder {
        private record Part(boolean output, List<ItemStack> stacks, @Nullable Component note) {
        }

        private final List<Part> parts = new ArrayList<>();
        private final List<Component> lines = new ArrayList<>();
        private int time;

        public Builder input(ItemStack stack) {
            return input(List.of(stack), null);
        }

        public Builder input(List<ItemStack> stacks, @Nullable Component note) {
            return add(false, stacks, note);
        }

        public Builder output(ItemStack stack) {
            return output(stack, null);
        }

        public Builder output(ItemStack stack, @Nullable Component note) {
            return add(true, List.of(stack), note);
        }

        private Builder add(boolean output, List<ItemStack> stacks, @Nullable Component note) {
            // Empty stacks are removed, and a part whose list ends up empty is not added at all,
            // so it takes no cell.
            List<ItemStack> clean = stacks.stream().filter(s -> !s.isEmpty()).toList();
            if (!clean.isEmpty()) {
                this.parts.add(new Part(output, clean, note));
            }
            return this;
        }

        public Builder time(int time) {
            this.time = time;
            return this;
        }

        public Builder line(Component line) {
            this.lines.add(line);
            return this;
        }

        public boolean empty() {
            // True when no inputs were added, even if outputs were.
            return this.parts.stream().noneMatch(p -> !p.output());
        }

        public Entry build() {
            List<Part> takes = this.parts.stream().filter(p -> !p.output()).toList();
            List<Part> makes = this.parts.stream().filter(Part::output).toList();
            // At least one column is kept so the arrow has a place with no inputs; six inputs give
            // four columns.
            int inCols = Math.min(ROW, Math.max(1, takes.size()));
            int arrowX = inCols * SLOT + 4;
            int outX = arrowX + ARROW + 4;
            // With four input columns, arrowX is 76, outX is 104 and (150 - 104) / 18 gives 2
            // output columns.
            int outCols = Math.max(1, (WIDTH - outX) / SLOT);
            List<Cell> cells = new ArrayList<>();
            for (int i = 0; i < takes.size(); i++) {
                Part p = takes.get(i);
                // Inputs fill left to right and wrap every four, inset by 1px; input 5 lands at x
                // 19, y 19.
                cells.add(new Cell(1 + i % ROW * SLOT, 1 + i / ROW * SLOT, false, p.stacks(), p.note()));
            }
            for (int i = 0; i < makes.size(); i++) {
                Part p = makes.get(i);
                cells.add(new Cell(outX + 1 + i % outCols * SLOT, 1 + i / outCols * SLOT, true, p.stacks(), p.note()));
            }
            // Ceiling division, with at least one row so an empty side still gets height.
            int inRows = Math.max(1, (takes.size() + ROW - 1) / ROW);
            int outRows = Math.max(1, (makes.size() + outCols - 1) / outCols);
            // 2px padding plus the taller grid plus 10px per line: two input rows, one output and
            // one line give 2 + 36 + 10 = 48.
            int height = 2 + Math.max(inRows, outRows) * SLOT + this.lines.size() * LINE;
            return new Entry(List.copyOf(cells), List.copyOf(this.lines), arrowX, this.time, height);
        }
    }
}
