// Stand-in for Brigadier's CommandDispatcher: holds the registered commands, runs them
// and gives completions for a partial input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public CommandDispatcher() {
    }

    public void register(LiteralArgumentBuilder<S> command) {
        // Registering a name that is already present replaces the old literal together with its
        // whole subtree. Brigadier instead merges the new node's children and command into the
        // existing node.
        root.getChildren().removeIf(c -> c instanceof LiteralArgumentBuilder<?> l && l.getName().equals(command.getName()));
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        // The input is split on runs of spaces, so no argument can hold a space. Brigadier's
        // string readers parse quoted and greedy arguments that can.
        ArgumentBuilder<S, ?> node = walk(input.trim().split(" +"), source, args);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    @SuppressWarnings("unchecked")
    public List<String> getCompletionSuggestions(String input, S source) {
        int cut = input.lastIndexOf(' ');
        String partial = input.substring(cut + 1);
        String before = cut < 0 ? "" : input.substring(0, cut).trim();
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node;
        try {
            node = walk(before.isEmpty() ? new String[0] : before.split(" +"), source, args);
        } catch (CommandSyntaxException e) {
            return new ArrayList<>();
        }
        Set<String> result = new LinkedHashSet<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> l && l.getName().startsWith(partial)) {
                result.add(l.getName());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> a && a.getSuggestionsProvider() != null) {
                try {
                    SuggestionProvider<S> provider = (SuggestionProvider<S>) a.getSuggestionsProvider();
                    result.addAll(provider.getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(partial))
                            .join().getList());
                } catch (Exception e) {
                    // a failing provider gives no suggestions
                }
            }
        }
        return new ArrayList<>(result);
    }

    // Follows the words from the root, storing parsed argument values in args.
    private ArgumentBuilder<S, ?> walk(String[] words, S source, Map<String, Object> args) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child instanceof LiteralArgumentBuilder<?> l && l.getName().equals(word) && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (next != null) {
                    break;
                }
                if (child instanceof RequiredArgumentBuilder<?, ?> a && child.getRequirement().test(source)) {
                    try {
                        args.put(a.getName(), a.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        failure = failure == null ? e : failure;
                    }
                }
            }
            if (next == null) {
                if (failure != null) {
                    throw failure;
                }
                throw new CommandSyntaxException((node == root ? "Unknown command: " : "Incorrect argument for command: ") + word);
            }
            node = next;
        }
        return node;
    }
}
