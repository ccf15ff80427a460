// Stand-in for brigadier's Suggestions: the completions offered for some input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public List<Suggestion> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "Suggestions" + list.stream().map(Suggestion::text).toList();
    }
}
