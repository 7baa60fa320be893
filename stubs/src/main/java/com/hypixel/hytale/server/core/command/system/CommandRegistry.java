/*
 * Stand-in for the game server: the commands a plugin registered, found by name or alias in any
 * letter case.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public AbstractPlayerCommand getCommand(String nameOrAlias) {
        return commands.get(nameOrAlias.toLowerCase(Locale.ROOT));
    }
}
