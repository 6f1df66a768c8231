// Stand-in for Brigadier's context builder filled while parsing.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private CommandNode<S> node;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }
    public CommandNode<S> getNode() { return node; }
    public void withNode(CommandNode<S> node) { this.node = node; }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    /**
     * Brigadier returns the command set by withCommand; this stub reads the last node's command.
     */
    public Command<S> getCommand() { return node == null ? null : node.getCommand(); }
    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, Map.copyOf(arguments)); }
}
