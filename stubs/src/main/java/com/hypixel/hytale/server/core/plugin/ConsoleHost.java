/*
 * Stand-in for the game server: a console host that does the server's part for one plugin and one
 * player. It loads the items from a text file, loads the plugin from its jar by the manifest's
 * Main, gives it a data folder under the server folder, calls setup and start, then reads console
 * lines: chat commands, operator status, the item list, and clicks and typing on the open page.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsoleHost {
    private static final String USAGE = "Lines: /<command>, op, deop, items, click #Id, type #Id <text>, esc, rebuild";

    private final Path serverDir;
    private final PrintStream out;
    private final PlayerRef player;
    private final PageManager pages;
    private final Store<EntityStore> store = new Store<>();
    private final Ref<EntityStore> playerEntity = new Ref<>();
    private final World world = new World();
    private JavaPlugin plugin;

    public ConsoleHost(Path serverDir, PrintStream out) {
        this.serverDir = serverDir;
        this.out = out;
        this.player = new PlayerRef(out);
        this.pages = new PageManager(new UiClient(out));
        store.putComponent(playerEntity, Player.getComponentType(), new Player(pages));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: java -jar server-stand-in.jar <plugin jar> <server folder> <items file>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        ConsoleHost host = new ConsoleHost(Path.of(args[1]), System.out);
        host.loadItems(Path.of(args[2]));
        host.loadPlugin(new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()},
                ConsoleHost.class.getClassLoader()));
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                host.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }

    /**
     * One item a line: id, max stack, categories separated by commas (or -), then optionally the
     * words consumable and block. Lines starting with # are comments.
     */
    public void loadItems(Path file) throws IOException {
        Map<String, Item> items = Item.getAssetMap().getAssetMap();
        items.clear();
        for (String line : Files.readAllLines(file)) {
            String[] fields = line.strip().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            String[] categories = fields.length > 2 && !fields[2].equals("-") ? fields[2].split(",") : new String[0];
            List<String> kinds = Arrays.asList(fields).subList(Math.min(3, fields.length), fields.length);
            items.put(fields[0], new Item(fields[0], Integer.parseInt(fields[1]), categories,
                    kinds.contains("consumable"), kinds.contains("block")));
        }
    }

    /** Reads manifest.json through the plugin's class loader, constructs its Main, then calls setup and start. */
    public void loadPlugin(ClassLoader loader) throws Exception {
        String manifest;
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("The plugin has no manifest.json");
            }
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path dataDirectory = serverDir.resolve("mods")
                .resolve(manifestField(manifest, "Group") + "_" + manifestField(manifest, "Name"));
        plugin = (JavaPlugin) Class.forName(manifestField(manifest, "Main"), true, loader)
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
    }

    public void handle(String line) {
        String[] words = line.strip().split("\\s+", 3);
        String target = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "op", "deop" -> {
                player.setOp(words[0].equals("op"));
                out.println(words[0].equals("op") ? "The player is now an operator." : "The player is no longer an operator.");
            }
            case "items" -> Item.getAssetMap().getAssetMap().values()
                    .forEach(item -> out.println(item.getId() + " " + item.getMaxStack()));
            case "click" -> pages.click(target);
            case "type" -> pages.type(target, words.length > 2 ? words[2] : "");
            case "esc" -> pages.dismiss();
            case "rebuild" -> pages.rebuild();
            default -> {
                if (words[0].startsWith("/")) {
                    command(line.strip().substring(1));
                } else {
                    out.println(USAGE);
                }
            }
        }
    }

    private void command(String input) {
        String name = input.split("\\s+")[0];
        AbstractPlayerCommand command = plugin.getCommandRegistry().getCommand(name);
        if (command == null) {
            out.println("Unknown command: /" + name);
            return;
        }
        command.dispatch(new CommandContext(input, player), store, playerEntity, player, world);
    }

    private static String manifestField(String manifest, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(manifest);
        if (!matcher.find()) {
            throw new IllegalStateException("manifest.json has no " + key);
        }
        return matcher.group(1);
    }
}
