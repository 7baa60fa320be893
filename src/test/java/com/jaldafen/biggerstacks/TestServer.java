/*
 * Test helper: the console host of stubs/ with this plugin loaded as the server loads it (by the
 * manifest's Main, then setup and start), fed console lines and read back through its output.
 */
package com.jaldafen.biggerstacks;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.plugin.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TestServer {
    /** id, max stack, categories, kind: as in stubs/items.txt. */
    public static final String ITEMS = """
            Stone 100 Block block
            Apple 25 Food consumable
            Stick 64 Ingredient
            Torch 64 Tool,Light block
            Sword 1 Weapon
            """;

    private final Path configFile;
    private final ConsoleHost host;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** The server is not started yet, so a config.json can be written first. */
    public TestServer(Path dir, String items) throws IOException {
        configFile = dir.resolve("server/mods/Jaldafen_BiggerStacks/config.json");
        Files.writeString(dir.resolve("items.txt"), items);
        host = new ConsoleHost(dir.resolve("server"), new PrintStream(console, true, StandardCharsets.UTF_8));
        host.loadItems(dir.resolve("items.txt"));
    }

    public static TestServer started(Path dir) throws Exception {
        return new TestServer(dir, ITEMS).start();
    }

    public TestServer start() throws Exception {
        host.loadPlugin(getClass().getClassLoader());
        return this;
    }

    /** What the console printed for these lines. */
    public String run(String... lines) {
        console.reset();
        for (String line : lines) {
            host.handle(line);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    public String config() throws IOException {
        return Files.readString(configFile);
    }

    public void writeConfig(String json) throws IOException {
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, json);
    }

    public static Item item(String id) {
        return Item.getAssetMap().getAssetMap().get(id);
    }
}
