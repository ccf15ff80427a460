// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: the nodes of a found path and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public BlockPos getTarget() {
        return target;
    }
}
