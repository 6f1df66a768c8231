// Stand-in for Brigadier's argument node.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        super(command, requirement, redirect); this.name = name; this.type = type; this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public SuggestionProvider<S> getSuggestions() { return suggestions; }
    /**
     * Brigadier also records the parsed range and adds this node via withNode; this stub only
     * stores the value.
     */
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException { context.withArgument(name, type.parse(reader)); }
}
