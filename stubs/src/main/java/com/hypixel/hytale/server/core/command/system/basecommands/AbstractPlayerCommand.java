/*
 * Stand-in for the game server: a command that a player types in chat. The server refuses
 * arguments to a command that does not allow extra arguments, and otherwise hands the command to
 * execute with the player's entity and world.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private boolean allowsExtraArguments;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    protected void addAliases(String... names) {
        aliases.addAll(Arrays.asList(names));
    }

    protected void setAllowsExtraArguments(boolean allowsExtraArguments) {
        this.allowsExtraArguments = allowsExtraArguments;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void dispatch(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                         PlayerRef playerRef, World world) {
        if (!allowsExtraArguments && context.getInputString().trim().split("\\s+").length > 1) {
            context.sendMessage(Message.raw("This command takes no arguments.").color(Color.RED));
            return;
        }
        execute(context, store, ref, playerRef, world);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
