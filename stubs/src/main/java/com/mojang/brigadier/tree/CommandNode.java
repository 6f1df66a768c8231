// Stand-in for Brigadier's command tree node.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) { this.command = command; this.requirement = requirement; this.redirect = redirect; }

    public abstract String getName();
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children; }

    /** A literal child is tried before argument children, as Brigadier prefers literals. */
    public void addChild(CommandNode<S> node) {
        // Unlike Brigadier, a child whose name is already present is added again rather than
        // merged, and a root node is not refused.
        if (node instanceof LiteralCommandNode) {
            int i = 0;
            while (i < children.size() && children.get(i) instanceof LiteralCommandNode) i++;
            children.add(i, node);
        } else children.add(node);
    }
}
