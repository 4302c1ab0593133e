// Stand-in for Brigadier's Suggestions: the suggested texts, in order, without duplicates.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private final List<String> list;

    Suggestions(List<String> suggested) {
        this.list = new ArrayList<>(new LinkedHashSet<>(suggested));
    }

    public List<String> getList() {
        return list;
    }
}
