/*
 * Stand-in for the game server: the connected player as the server sees them. An operator has
 * every permission, anyone else none; chat messages go to the console.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;

import java.io.PrintStream;

public class PlayerRef {
    private final PrintStream chat;
    private boolean op;

    public PlayerRef(PrintStream chat) {
        this.chat = chat;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(Message message) {
        chat.println(message);
    }
}
