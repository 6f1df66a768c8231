// Stand-in for Brigadier's literal node.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) { super(command, requirement, redirect); this.literal = literal; }

    public String getName() { return literal; }

    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        // A mismatch leaves the cursor moved, and no node is recorded, unlike Brigadier.
        if (!reader.readUnquotedString().equals(literal)) throw CommandSyntaxException.error("Incorrect literal", reader);
    }
}
