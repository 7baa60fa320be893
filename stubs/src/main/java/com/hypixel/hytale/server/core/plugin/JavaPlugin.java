/*
 * Stand-in for the game server: the base of a plugin's main class. The server constructs it,
 * then calls setup, then start.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final Path dataDirectory;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.getDataDirectory();
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    protected void setup() {
    }

    protected void start() {
    }
}
