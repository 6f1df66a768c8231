// Stand-in for Brigadier's dispatcher: walks literal and argument nodes, follows redirects, runs the command.
package com.mojang.brigadier;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }


    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        CommandNode<S> node = root;
        CommandSyntaxException error = null;
        try {
            while (reader.canRead()) {
                if (node != root) {
                    if (reader.peek() != ' ') throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                    reader.skip();
                }
                CommandNode<S> target = node.getRedirect() != null ? node.getRedirect() : node;
                CommandNode<S> next = null;
                int start = reader.getCursor();
                // Brigadier tries every relevant child and keeps the best parse, forking on
                // ambiguity; this stub takes the first child that parses, in registration order.
                for (CommandNode<S> child : target.getChildren()) {
                    if (!child.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        child.parse(reader, context);
                        if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.error("Expected whitespace", reader);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (!(child instanceof LiteralCommandNode)) error = e;
                    }
                }
                if (next == null) { reader.setCursor(start); throw error != null ? error : CommandSyntaxException.error("Unknown or incomplete command", reader); }
                error = null;
                node = next;
                context.withNode(node);
            }
        } catch (CommandSyntaxException e) {
            error = e;
        }
        return new ParseResults<>(context, reader, error);
    }

    public int execute(String command, S source) throws CommandSyntaxException { return execute(parse(command, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw CommandSyntaxException.error("Unknown or incomplete command", parse.getReader());
        return command.run(parse.getContext().build(parse.getReader().getString()));
    }

    /** Suggestions for the last argument node reached, as the game asks for tab completion. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Brigadier asks each child of the node before the cursor, literals included, for
        // suggestions; this stub asks only an argument node that the parse ended on.
        CommandNode<S> node = parse.getContext().getNode();
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.getReader().getString(), parse.getReader().getCursor());
        if (node instanceof ArgumentCommandNode<S, ?> argument && argument.getSuggestions() != null) {
            try { return argument.getSuggestions().getSuggestions(parse.getContext().build(parse.getReader().getString()), builder); }
            catch (CommandSyntaxException e) { return builder.buildFuture(); }
        }
        return builder.buildFuture();
    }
}
