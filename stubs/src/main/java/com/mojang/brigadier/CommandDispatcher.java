// Stand-in for brigadier's CommandDispatcher: holds the command tree; parses, runs and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final CommandNode<S> root = CommandNode.root();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node the root holds under that name after adding; brigadier returns the
        // freshly built node.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, source, input, 0, List.of(), List.of(), Map.of());
    }

    /** Tries each usable child at the cursor and keeps the branch that read the most input. */
    private ParseResults<S> parseNodes(CommandNode<S> node, S source, String input, int cursor,
            List<CommandNode<S>> nodes, List<Integer> starts, Map<String, Object> arguments) {
        ParseResults<S> best = null;
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        for (CommandNode<S> child : relevant(node, input, cursor)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            // Only syntax errors are recorded; a RuntimeException from parsing propagates, where
            // brigadier turns it into a parse error.
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> path = new ArrayList<>(nodes);
            path.add(child);
            List<Integer> begins = new ArrayList<>(starts);
            begins.add(cursor);
            Map<String, Object> values = new HashMap<>(arguments);
            if (!child.isLiteral()) values.put(child.getName(), value);
            if (reader.canRead()) reader.skip();
            ParseResults<S> result = reader.canRead()
                    ? parseNodes(child, source, input, reader.getCursor(), path, begins, values)
                    : new ParseResults<>(source, reader, path, begins, values, Map.of());
            if (best == null || better(result, best)) best = result;
        }
        if (best != null) return best;
        StringReader stop = new StringReader(input);
        stop.setCursor(cursor);
        return new ParseResults<>(source, stop, nodes, starts, arguments, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    /** A literal child named by the next word is the only one tried; otherwise all are. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, String input, int cursor) {
        if (cursor >= input.length()) return List.of();
        int end = input.indexOf(' ', cursor);
        CommandNode<S> literal = node.getChild(input.substring(cursor, end < 0 ? input.length() : end));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        return List.copyOf(node.getChildren());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        StringReader reader = parse.getReader();
        String input = reader.getString();
        List<CommandNode<S>> nodes = parse.getNodes();
        CommandNode<S> parent;
        int start;
        if (!reader.canRead() && !nodes.isEmpty() && !input.endsWith(" ")) {
            // The last word may be unfinished, so its siblings are offered too.
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2) : root;
            start = parse.getStarts().getLast();
        } else {
            parent = nodes.isEmpty() ? root : nodes.getLast();
            start = reader.getCursor();
        }
        CommandContext<S> context = parse.getContext();
        S source = context.getSource();
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        SuggestionsBuilder literals = new SuggestionsBuilder(input, start);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) literals.suggest(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    futures.add(child.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException e) {
                    // An argument that cannot offer anything for this input adds nothing.
                }
            }
        }
        futures.add(literals.buildFuture());
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(done -> {
            List<Suggestion> all = new ArrayList<>();
            // Results are joined as listed; brigadier merges them, removing duplicates and
            // sorting.
            for (CompletableFuture<Suggestions> future : futures) all.addAll(future.join().getList());
            return new Suggestions(all);
        });
    }
}
