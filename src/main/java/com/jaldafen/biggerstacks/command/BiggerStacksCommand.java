/*
 * Handles the biggerstacks chat command (aliases bs and bstacks) for a player and routes its first
 * argument to a subcommand. With no arguments it opens BiggerStacksConfigPage. Otherwise it shows
 * help, prints the current settings, reloads the config, re-applies stack sizes, or changes a
 * limit. All settings are read and written through the shared BiggerStacksPlugin instance. Every
 * change is saved with saveConfig before applyStackSizes pushes it out, so a failed apply still
 * leaves the new value on disk.
 */
package com.jaldafen.biggerstacks.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jaldafen.biggerstacks.BiggerStacksPlugin;
import com.jaldafen.biggerstacks.page.BiggerStacksConfigPage;

import java.awt.Color;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

public class BiggerStacksCommand extends AbstractPlayerCommand {

    public BiggerStacksCommand() {
        super("biggerstacks", "Open Bigger Stacks config UI or manage stack settings");
        this.addAliases("bs", "bstacks");
        // Extra arguments must be allowed because execute reads all of them itself from the raw
        // input string.
        this.setAllowsExtraArguments(true);
    }

    @Override
    protected void execute(
            @Nonnull CommandContext context,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        try {
            // The first token is the command name itself; the rest are the arguments
            String input = context.getInputString();
            // Splitting the trimmed input on runs of whitespace turns "bs set Block 5000" into
            // four tokens. Empty input trims to "" and splits to a single empty token, which
            // yields no args below.
            String[] tokens = input != null ? input.trim().split("\\s+") : new String[0];
            // Dropping the first token turns the example into ["set", "Block", "5000"], so args[0]
            // is always the subcommand.
            String[] args = tokens.length > 1 ? Arrays.copyOfRange(tokens, 1, tokens.length) : new String[0];

            BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
            // This gate runs before any dispatch, so while requireOp is on it blocks every
            // subcommand, including help and info, for players without biggerstacks.admin. When
            // requireOp is off, no permission is checked at all.
            if (plugin.isRequireOp() && !playerRef.hasPermission("biggerstacks.admin")) {
                context.sendMessage(Message.raw("You do not have permission (OP required).").color(Color.RED));
                return;
            }

            if (args.length == 0) {
                this.openConfigUi(context, store, ref, playerRef);
                return;
            }

            // Lower-casing makes subcommands case-insensitive, so "HELP" and "Apply" still match
            // the cases below. Later arguments keep their original case.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "help":
                    showHelp(context);
                    break;

                case "config":
                case "ui":
                    this.openConfigUi(context, store, ref, playerRef);
                    break;

                case "info":
                case "status":
                    showInfo(context);
                    break;

                case "reload":
                    reloadConfig(context);
                    break;

                case "set":
                    handleSet(context, args);
                    break;

                case "unset":
                    handleUnset(context, args);
                    break;

                case "apply":
                    applyChanges(context);
                    break;

                default:
                    context.sendMessage(Message.raw("Unknown subcommand. Use /bs help").color(Color.RED));
                    break;
            }
        } catch (Exception e) {
            // This catch-all reports any exception from a subcommand to the sender as a red
            // message, and the stack trace still goes to standard error.
            context.sendMessage(Message.raw("Error executing command: " + e.getMessage()).color(Color.RED));
            e.printStackTrace();
        }
    }

    private void openConfigUi(CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, PlayerRef playerRef) {
        // The command runs for a player entity, but the page can only be opened through that
        // entity's Player component. If it is absent, the sender gets an error and nothing opens.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            context.sendMessage(Message.raw("Error: Player component is not available.").color(Color.RED));
            return;
        }
        // A new page object is built on each call for this PlayerRef and handed to the player's
        // page manager.
        player.getPageManager().openCustomPage(ref, store, new BiggerStacksConfigPage(playerRef));
    }

    private void showHelp(CommandContext context) {
        context.sendMessage(Message.raw("=== Bigger Stacks Help ===").color(Color.YELLOW));
        context.sendMessage(Message.raw("/bs | /bs config - Open the in-game configuration UI").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs info - View current settings").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs reload - Reload config.json").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs apply - Re-apply stack sizes").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs set global <value> - Set global max stack (1-99999)").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs set requireOp <true|false> - Toggle OP requirement").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs set <category> <value> - Set limit for a category").color(Color.WHITE));
        context.sendMessage(Message.raw("/bs unset <category> - Remove category limit").color(Color.WHITE));
        context.sendMessage(Message.raw("   Example: /bs set Block 5000").color(Color.GRAY));
    }

    private void showInfo(CommandContext context) {
        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
        context.sendMessage(Message.raw("=== Bigger Stacks Config ===").color(Color.YELLOW));
        context.sendMessage(Message.raw("Global Max Stack: " + plugin.getGlobalMaxStack()).color(Color.WHITE));
        context.sendMessage(Message.raw("Require OP: " + plugin.isRequireOp()).color(Color.WHITE));
        context.sendMessage(Message.raw("Managed Stackable Items: " + plugin.getTotalStackableCount()).color(Color.WHITE));

        Map<String, Integer> categories = plugin.getCategoryLimits();
        if (categories.isEmpty()) {
            context.sendMessage(Message.raw("Category Limits: None").color(Color.GRAY));
        } else {
            context.sendMessage(Message.raw("Category Limits:").color(Color.WHITE));
            for (Map.Entry<String, Integer> entry : categories.entrySet()) {
                context.sendMessage(Message.raw("  - " + entry.getKey() + ": " + entry.getValue()).color(Color.GRAY));
            }
        }
    }

    private void reloadConfig(CommandContext context) {
        BiggerStacksPlugin.getInstance().reloadConfig();
        try {
            // This runs after reloadConfig, so the freshly read values are applied. The count
            // reported is whatever applyStackSizes returns. An exception from reloadConfig itself
            // is not caught here and reaches the handler in execute.
            int updated = BiggerStacksPlugin.getInstance().applyStackSizes();
            context.sendMessage(Message.raw("Configuration reloaded and applied (" + updated + " items)!").color(Color.GREEN));
        } catch (Exception e) {
            context.sendMessage(Message.raw("Config reloaded but failed to apply: " + e.getMessage()).color(Color.RED));
        }
    }

    private void applyChanges(CommandContext context) {
        try {
            int updated = BiggerStacksPlugin.getInstance().applyStackSizes();
            context.sendMessage(Message.raw("Stack sizes re-applied (" + updated + " items)!").color(Color.GREEN));
        } catch (Exception e) {
            context.sendMessage(Message.raw("Failed to apply: " + e.getMessage()).color(Color.RED));
        }
    }

    private void handleSet(CommandContext context, String[] args) {
        // Both a target and a value are required: "set global" alone gets the usage message.
        // Tokens after args[2] are ignored.
        if (args.length < 3) {
            context.sendMessage(Message.raw("Usage: /bs set <global|requireOp|CategoryName> <value>").color(Color.RED));
            return;
        }

        String target = args[1];
        String valueStr = args[2];
        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();

        if (target.equalsIgnoreCase("requireOp")) {
            // requireOp is checked before any number parsing, so its value is never range-checked.
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // sets it to false. This branch saves but does not re-apply stack sizes.
            boolean boolVal = Boolean.parseBoolean(valueStr);
            plugin.setRequireOp(boolVal);
            context.sendMessage(Message.raw("Require OP set to " + boolVal).color(Color.GREEN));
            plugin.saveConfig();
            return;
        }

        int value;
        try {
            value = Integer.parseInt(valueStr);
            // Throwing for out-of-range numbers sends them down the same path as non-numeric text.
            // So "0", "100000" and "abc" all get the one range message.
            if (value < BiggerStacksPlugin.MIN_STACK || value > BiggerStacksPlugin.MAX_STACK) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            context.sendMessage(Message.raw("Value must be between 1 and 99999.").color(Color.RED));
            return;
        }

        if (target.equalsIgnoreCase("global")) {
            plugin.setGlobalMaxStack(value);
            context.sendMessage(Message.raw("Global max stack set to " + value).color(Color.GREEN));
        } else {
            // Any target other than global or requireOp becomes a category name, stored exactly as
            // typed; for example "/bs set Block 5000" stores Block with 5000.
            plugin.setCategoryLimit(target, value);
            context.sendMessage(Message.raw("Category '" + target + "' limit set to " + value).color(Color.GREEN));
        }

        plugin.saveConfig();
        // Apply failures after a set are swallowed. The success message has already been sent and
        // the config already saved, so the new value takes effect on a later apply or reload.
        try { plugin.applyStackSizes(); } catch (Exception ignored) {}
    }

    private void handleUnset(CommandContext context, String[] args) {
        if (args.length < 2) {
            context.sendMessage(Message.raw("Usage: /bs unset <CategoryName>").color(Color.RED));
            return;
        }

        String category = args[1];
        // The global limit is a separate setting rather than a category, so only category names
        // can be removed, and "global" is refused in any letter case.
        if (category.equalsIgnoreCase("global")) {
            context.sendMessage(Message.raw("Cannot unset global limit.").color(Color.RED));
            return;
        }

        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
        // Saving and re-applying happen only when removeCategoryLimit reports that something was
        // removed. An unknown name changes nothing and gets a yellow notice.
        if (plugin.removeCategoryLimit(category)) {
            context.sendMessage(Message.raw("Removed limit for category '" + category + "'").color(Color.GREEN));
            plugin.saveConfig();
            try { plugin.applyStackSizes(); } catch (Exception ignored) {}
        } else {
            context.sendMessage(Message.raw("No limit found for category '" + category + "'").color(Color.YELLOW));
        }
    }
}
