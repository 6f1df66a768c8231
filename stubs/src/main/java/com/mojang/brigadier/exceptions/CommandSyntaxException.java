// Stand-in for Brigadier's command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    /**
     * getMessage gives bare text; Brigadier appends the position and surrounding input.
     */
    public CommandSyntaxException(String message, String input, int cursor) { super(message, null, false, false); this.input = input; this.cursor = cursor; }

    public static CommandSyntaxException error(String message, StringReader reader) { return new CommandSyntaxException(message, reader.getString(), reader.getCursor()); }
    public static CommandSyntaxException error(String message) { return new CommandSyntaxException(message, null, -1); }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
