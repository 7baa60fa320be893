/*
 * Tests of the plugin's lifecycle as the server runs it: setup loading or writing config.json and
 * registering the command, and start writing each item's target stack size.
 */
package com.jaldafen.biggerstacks;

import static com.jaldafen.biggerstacks.TestServer.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

class BiggerStacksPluginTest {

    @Test
    void setupWritesTheDefaultsAndRegistersTheCommandWithItsAliases(@TempDir Path dir) throws Exception {
        // started writes the five ITEMS and runs setup and start with no config.json on disk, so
        // setup has to write the defaults that the next assertion compares byte for byte,
        // two-space indent included.
        TestServer server = TestServer.started(dir);

        assertEquals("""
                {
                  "globalMaxStack": 99999,
                  "requireOp": true,
                  "categoryLimits": {
                    "Consumable": 64,
                    "Block": 5000
                  }
                }""", server.config());
        // requireOp defaults to true, so without this each help call below would get the
        // permission-denied line instead.
        server.run("op");
        for (String name : List.of("biggerstacks", "bs", "bstacks")) {
            // The name and both aliases are looked up alike, and the name is passed as the failure
            // message to show which one failed.
            assertTrue(server.run("/" + name + " help").startsWith("[YELLOW] === Bigger Stacks Help ==="), name);
        }
    }

    @Test
    void anExistingConfigIsReadWithValuesClampedAndNonIntegersDropped(@TempDir Path dir) throws Exception {
        // Built but not started, so the config written next is on disk before setup reads it.
        TestServer server = new TestServer(dir, TestServer.ITEMS);
        server.writeConfig("""
                {"globalMaxStack": 250000, "requireOp": false,
                 "categoryLimits": {"Tool": -5, "Food": 12.5, "Ingredient": "300", "Block": 700}}""");
        server.start();

        // 250000 is clamped to 99999 and Tool's -5 to 1, while 12.5 and the string "300" are
        // dropped. The kept entries stay in file order, and four items are managed because Sword,
        // at 1, was never stackable.
        assertEquals("""
                [YELLOW] === Bigger Stacks Config ===
                [WHITE] Global Max Stack: 99999
                [WHITE] Require OP: false
                [WHITE] Managed Stackable Items: 4
                [WHITE] Category Limits:
                [GRAY]   - Tool: 1
                [GRAY]   - Block: 700
                """, server.run("/bs info"));

        // Missing keys fall back to their defaults, but the default categories are not seeded.
        server.writeConfig("{}");
        // reload runs before op. The loaded requireOp is still false, so reload needs no operator,
        // but the reloaded default is true, so the info call after it does.
        server.run("/bs reload", "op");
        String info = server.run("/bs info");
        assertTrue(info.contains("Global Max Stack: 99999\n[WHITE] Require OP: true\n"), info);
        assertTrue(info.contains("Category Limits: None"), info);
    }

    @Test
    void startWritesTheTargetOfEachOriginallyStackableItem(@TempDir Path dir) throws Exception {
        // Gem already stands at the global 99999, so its target equals its size.
        new TestServer(dir, TestServer.ITEMS + "Gem 99999 Treasure\n").start();

        // Stone's Block gives 5000, and Apple is consumable, so it gets 64. Stick's Ingredient has
        // no limit, so Stick takes the global 99999. Torch has no rule for Tool or Light but is a
        // block, so it gets 5000, and Sword started at 1 and keeps it.
        assertEquals(5000, item("Stone").getMaxStack());
        assertEquals(64, item("Apple").getMaxStack());
        assertEquals(99999, item("Stick").getMaxStack());
        assertEquals(5000, item("Torch").getMaxStack());
        assertEquals(1, item("Sword").getMaxStack());
        // Only items whose size changed have their packet cache invalidated.
        assertEquals(1, item("Stone").getPacketCacheInvalidations());
        assertEquals(0, item("Gem").getPacketCacheInvalidations());
        assertEquals(0, item("Sword").getPacketCacheInvalidations());
    }

    @Test
    void targetsComeFromTheItemsCategoriesThenConsumableThenBlockThenGlobal(@TempDir Path dir) throws Exception {
        // Every item except Sword starts at 10, so all of them but Sword are managed.
        TestServer server = new TestServer(dir, """
                Multi 10 Tool,Misc consumable block
                Both 10 - consumable block
                Crate 10 - block
                Loose 10 Other
                Tiny 10 Misc
                Sword 1 Weapon
                """);
        // Misc 0 is clamped to 1 as Tool -5 was, and the lower-case key block still serves block
        // items, as Crate shows.
        server.writeConfig("""
                {"globalMaxStack": 250, "requireOp": false,
                 "categoryLimits": {"Misc": 0, "Tool": 7, "block": 5000, "Consumable": 64, "Weapon": 50}}""");
        server.start();

        // Multi's own category Tool gives 7, ahead of its consumable and block kinds.
        assertEquals(7, item("Multi").getMaxStack());
        // Both has no category rule and is consumable as well as a block: consumable wins with 64.
        assertEquals(64, item("Both").getMaxStack());
        assertEquals(5000, item("Crate").getMaxStack());
        // Loose's Other has no rule, and it is neither consumable nor a block, so it gets the
        // global 250.
        assertEquals(250, item("Loose").getMaxStack());
        // Misc's 0 comes out as 1, and Sword ignores Weapon 50.
        assertEquals(1, item("Tiny").getMaxStack());
        assertEquals(1, item("Sword").getMaxStack());

        // Tiny was first seen at 10, so it stays managed at 1; Sword was first seen at 1 and never is.
        server.run("/bs set Misc 20", "/bs set Weapon 60");
        // The set commands apply at once, so Tiny follows Misc from 1 to 20.
        assertEquals(20, item("Tiny").getMaxStack());
        assertEquals(1, item("Sword").getMaxStack());
    }
}
