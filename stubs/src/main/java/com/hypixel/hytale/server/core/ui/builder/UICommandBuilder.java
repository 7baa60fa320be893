/*
 * Stand-in for the game server: records the commands a page sends to the client, appending a
 * layout document or setting an element property ("#Id.Property") to a value.
 */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    /** An append has the document path as target and no value. */
    public record Command(boolean append, String target, String value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public void append(String documentPath) {
        commands.add(new Command(true, documentPath, null));
    }

    public void set(String selector, String value) {
        commands.add(new Command(false, selector, value));
    }

    public void set(String selector, int value) {
        set(selector, String.valueOf(value));
    }

    public void set(String selector, boolean value) {
        set(selector, String.valueOf(value));
    }

    public List<Command> getCommands() {
        return commands;
    }
}
