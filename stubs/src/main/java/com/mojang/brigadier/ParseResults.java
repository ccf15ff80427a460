// Stand-in for brigadier's ParseResults: how far input matched the command tree, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final S source;
    private final StringReader reader;
    private final List<CommandNode<S>> nodes;
    private final List<Integer> starts;
    private final Map<String, Object> arguments;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    /** {@code nodes} are the matched nodes from the root down, {@code starts} where each one's token began. */
    public ParseResults(S source, StringReader reader, List<CommandNode<S>> nodes, List<Integer> starts,
            Map<String, Object> arguments, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.reader = reader;
        this.nodes = List.copyOf(nodes);
        this.starts = List.copyOf(starts);
        this.arguments = Map.copyOf(arguments);
        this.exceptions = Map.copyOf(exceptions);
    }

    /** The reader at the point where parsing stopped. */
    public StringReader getReader() {
        return reader;
    }

    public CommandContext<S> getContext() {
        return new CommandContext<>(source, arguments,
                nodes.isEmpty() ? null : nodes.getLast().getCommand());
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public List<Integer> getStarts() {
        return starts;
    }

    /** The errors of the nodes tried where parsing stopped. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
