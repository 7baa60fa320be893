/*
 * Stand-in for the game server: one typed command as its handler sees it. The input string is the
 * chat line without its slash, so its first token is the command name.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {
    private final String input;
    private final PlayerRef sender;

    public CommandContext(String input, PlayerRef sender) {
        this.input = input;
        this.sender = sender;
    }

    public String getInputString() {
        return input;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
