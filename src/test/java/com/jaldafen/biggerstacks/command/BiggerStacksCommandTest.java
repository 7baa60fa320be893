/*
 * Tests of the /bs chat command as an operator types it on the host, one for each subcommand,
 * then the permission gate and the error paths.
 */
package com.jaldafen.biggerstacks.command;

import static com.jaldafen.biggerstacks.TestServer.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldafen.biggerstacks.TestServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

class BiggerStacksCommandTest {
    /**
     * The exact line, newline included, that every refused subcommand prints.
     */
    private static final String DENIED = "[RED] You do not have permission (OP required).\n";

    private TestServer server;

    /**
     * Each test starts with the default config and an operator, so the permission gate passes
     * unless a test runs deop.
     */
    @BeforeEach
    void startAsOperator(@TempDir Path dir) throws Exception {
        server = TestServer.started(dir);
        server.run("op");
    }

    @Test
    void helpListsTheSubcommands() {
        String help = server.run("/bs help");
        assertTrue(help.startsWith("[YELLOW] === Bigger Stacks Help ===\n"), help);
        assertTrue(help.contains("[WHITE] /bs unset <category> - Remove category limit\n"), help);
    }

    @Test
    void infoAndStatusShowTheSettings() {
        String expected = """
                [YELLOW] === Bigger Stacks Config ===
                [WHITE] Global Max Stack: 99999
                [WHITE] Require OP: true
                [WHITE] Managed Stackable Items: 4
                [WHITE] Category Limits:
                [GRAY]   - Consumable: 64
                [GRAY]   - Block: 5000
                """;
        assertEquals(expected, server.run("/bs info"));
        // The subcommand is matched in any letter case, and status prints the same screen as info.
        assertEquals(expected, server.run("/bs STATUS"));
    }

    @Test
    void setSavesAndAppliesTheGlobalLimitACategoryAndRequireOp() throws Exception {
        // Stick's Ingredient has no limit yet, so it follows the new global of 500. The Ingredient
        // rule then takes over at 300.
        assertEquals("[GREEN] Global max stack set to 500\n", server.run("/bs set global 500"));
        assertEquals(500, item("Stick").getMaxStack());
        assertEquals("[GREEN] Category 'Ingredient' limit set to 300\n", server.run("/bs set Ingredient 300"));
        assertEquals(300, item("Stick").getMaxStack());
        assertEquals("[GREEN] Require OP set to false\n", server.run("/bs set requireOp false"));

        String config = server.config();
        assertTrue(config.contains("\"globalMaxStack\": 500,"), config);
        assertTrue(config.contains("\"requireOp\": false,"), config);
        // Ingredient is added after Consumable and Block, so it is the last entry and carries no
        // comma.
        assertTrue(config.contains("\"Ingredient\": 300\n"), config);
    }

    @Test
    void setRefusesMissingArgumentsAndValuesOutsideTheRange() throws Exception {
        String before = server.config();
        // A missing value gets the usage line, while an out-of-range number and a non-number both
        // get the range line. None of the three changes config.json.
        assertEquals("[RED] Usage: /bs set <global|requireOp|CategoryName> <value>\n", server.run("/bs set global"));
        assertEquals("[RED] Value must be between 1 and 99999.\n", server.run("/bs set global 100000"));
        assertEquals("[RED] Value must be between 1 and 99999.\n", server.run("/bs set Block abc"));
        assertEquals(before, server.config());
    }

    @Test
    void unsetRemovesSavesAndAppliesButRefusesUnknownNamesAndGlobal() throws Exception {
        // The name is matched in any case: 'block' removes the Block entry, and the reply echoes
        // the name as typed.
        assertEquals("[GREEN] Removed limit for category 'block'\n", server.run("/bs unset block"));
        assertFalse(server.config().contains("Block"));
        // With Block gone, Stone falls through to the global 99999.
        assertEquals(99999, item("Stone").getMaxStack());

        // Tool has no entry, so this is a yellow warning rather than an error. Global, in any
        // case, is refused.
        assertEquals("[YELLOW] No limit found for category 'Tool'\n", server.run("/bs unset Tool"));
        assertEquals("[RED] Cannot unset global limit.\n", server.run("/bs unset Global"));
    }

    @Test
    void reloadReadsTheConfigAsEditedOnDiskAndAppliesIt() throws Exception {
        server.writeConfig(server.config().replace("\"Block\": 5000", "\"Block\": 640"));
        // 4 counts the managed items: the five in ITEMS less Sword, which started at 1.
        assertEquals("[GREEN] Configuration reloaded and applied (4 items)!\n", server.run("/bs reload"));
        assertEquals(640, item("Stone").getMaxStack());
    }

    @Test
    void applyReappliesTheStackSizes() {
        // Nothing changed, so apply leaves Stone at the 5000 it already had.
        assertEquals("[GREEN] Stack sizes re-applied (4 items)!\n", server.run("/bs apply"));
        assertEquals(5000, item("Stone").getMaxStack());
    }

    @Test
    void whileRequireOpIsOnANonOperatorIsRefusedEverySubcommand() throws Exception {
        String before = server.config();
        // With requireOp on, even help is refused, and the refused set leaves the file unchanged.
        server.run("deop");
        assertEquals(DENIED, server.run("/bs help"));
        assertEquals(DENIED, server.run("/bs set global 5"));
        assertEquals(before, server.config());

        // Only an operator can turn requireOp off. After that, a non-operator gets through to info
        // and to the unknown-subcommand reply.
        server.run("op", "/bs set requireOp false", "deop");
        assertTrue(server.run("/bs info").contains("Require OP: false"));
        assertEquals("[RED] Unknown subcommand. Use /bs help\n", server.run("/bs frobnicate"));
    }
}
