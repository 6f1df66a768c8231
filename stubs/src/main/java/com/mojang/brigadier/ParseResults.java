// Stand-in for Brigadier's parse result: the reader, the built context and the error, if any.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier keeps a map of per-node exceptions; this stub holds one.
 */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final CommandSyntaxException error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) { this.context = context; this.reader = reader; this.error = error; }

    public CommandContextBuilder<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
    public CommandSyntaxException getError() { return error; }
}
