/*
 * Tests of the settings page as the host opens it with /bs and drives it through its bindings:
 * clicks and typing on the page's elements, Esc and rebuilds.
 */
package com.jaldafen.biggerstacks.page;

import static com.jaldafen.biggerstacks.TestServer.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldafen.biggerstacks.TestServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * Each test opens the page as an operator and keeps what that opening printed. Each page update
 * prints as one line of element id, property and value.
 */
class BiggerStacksConfigPageTest {
    private TestServer server;
    private String opened;

    @BeforeEach
    void openAsOperator(@TempDir Path dir) throws Exception {
        server = TestServer.started(dir);
        server.run("op");
        opened = server.run("/bs");
    }

    /**
     * Reads globalMaxStack from config.json as setup lays it out. The first colon follows that
     * key, +2 skips the colon and space, and the first comma ends the value, so "globalMaxStack":
     * 99999, gives 99999.
     */
    private String global() throws Exception {
        String config = server.config();
        return config.substring(config.indexOf(':') + 2, config.indexOf(','));
    }

    @Test
    void openingFillsTheViewAndBindsEveryControl() {
        assertFalse(opened.contains("UI error"), opened);
        assertTrue(opened.startsWith("  #GlobalStackInput.Value = 99999\n"), opened);
        assertTrue(opened.contains("  #ToggleRequireOp.Text = OP ONLY\n"), opened);
        assertTrue(opened.contains("  #QuickCat2.Text = Food\n"), opened);
        // Rules are listed in config order, so Consumable is row 0 and Block row 1. Block matches
        // two items, Stone and Torch, and values show thousands separators.
        assertTrue(opened.contains("  #RuleName1.Text = Block\n  #RuleMatch1.Text = 2 items\n  #RuleVal1.Text = 5,000\n"), opened);
        assertTrue(opened.contains("  #CatPageLabel.Text = 1 / 1\n"), opened);
        assertTrue(opened.contains("  #SummaryLabel.Text = Stackable: 4 items  |  2 overrides  |  Global: 99,999\n"), opened);
        // /bs ui opens the same view as a bare /bs.
        assertEquals(opened, server.run("/bs ui"));
    }

    @Test
    void globalButtonsFieldAndPresetsSaveAndApply() throws Exception {
        // Each preset is saved at once, and the loop ends back at the default 99999.
        for (String preset : new String[]{"64", "999", "5000", "99999"}) {
            server.run("click #Preset" + preset);
            assertEquals(preset, global());
        }
        // From 99999, Dec goes down by 1000 to 98999 and Inc goes back up. Stick has no rule, so
        // its size shows the global.
        server.run("click #GlobalDec");
        assertEquals(98999, item("Stick").getMaxStack());
        server.run("click #GlobalInc");
        assertEquals(99999, item("Stick").getMaxStack());
        server.run("type #GlobalStackInput 250");
        assertEquals(250, item("Stick").getMaxStack());
        assertEquals("250", global());
    }

    @Test
    void aTypedGlobalIsClampedAndOnlyAClampedValueIsPushedBack() throws Exception {
        // Input out of range is clamped both ways, and the clamped value is written back into the
        // field and saved.
        assertTrue(server.run("type #GlobalStackInput 250000").contains("  #GlobalStackInput.Value = 99999\n"));
        assertTrue(server.run("type #GlobalStackInput 0").contains("  #GlobalStackInput.Value = 1\n"));
        assertEquals("1", global());

        // An in-range value is left in the field as typed, and the summary shows 300 with no
        // separator.
        String inRange = server.run("type #GlobalStackInput 300");
        assertFalse(inRange.contains("#GlobalStackInput.Value"), inRange);
        assertTrue(inRange.contains("Global: 300\n"), inRange);
    }

    @Test
    void stepsGrowWithTheValueAndStopAtTheBounds() {
        // start value, button, expected value
        String[][] steps = {
                {"1", "Dec", "1"}, {"16", "Inc", "32"}, {"16", "Dec", "15"}, {"128", "Inc", "228"},
                {"128", "Dec", "112"}, {"2000", "Inc", "3000"}, {"2000", "Dec", "1900"}, {"99999", "Inc", "99999"}
        };
        // The table shows that Inc adds the step for the current value while Dec subtracts the
        // step for the value just below it. So 16 goes up by 16 but down by 1, 128 up by 100 but
        // down by 16, and 2000 up by 1000 but down by 100, while 1 and 99999 stay put.
        for (String[] step : steps) {
            // Typing sets and applies the start value before the click.
            server.run("type #GlobalStackInput " + step[0], "click #Global" + step[1]);
            assertEquals(Integer.parseInt(step[2]), item("Stick").getMaxStack(), String.join(" ", step));
        }
    }

    @Test
    void opToggleSwitchesAndSaves() throws Exception {
        // Each click flips the flag and saves it, and EVERYONE stands for requireOp false.
        assertTrue(server.run("click #ToggleRequireOp").contains("  #ToggleRequireOp.Text = EVERYONE\n"));
        assertTrue(server.config().contains("\"requireOp\": false,"));
        assertTrue(server.run("click #ToggleRequireOp").contains("  #ToggleRequireOp.Text = OP ONLY\n"));
        assertTrue(server.config().contains("\"requireOp\": true,"));
    }

    @Test
    void addSetSavesTheOverrideAndAQuickChipLoadsTheEditor() throws Exception {
        // Torch is the only item with Tool, so the rule matches 1 item and overrides Torch's block
        // kind.
        String added = server.run("type #CategoryNameInput Tool", "type #CategoryValueInput 300", "click #AddCategoryBtn");
        assertTrue(added.contains("  #StatusLabel.Text = Saved 'Tool' = 300 (1 items).\n"), added);
        assertTrue(server.config().contains("\"Tool\": 300\n"));
        assertEquals(300, item("Torch").getMaxStack());

        // Quick chip 0 is Block: the click fills both editor inputs and reports the match count.
        assertEquals("""
                  #CategoryNameInput.Value = Block
                  #CategoryValueInput.Value = 5000
                  #StatusLabel.Text = Loaded 'Block' into editor (2 items).
                """, server.run("click #QuickCat0"));
    }

    @Test
    void addRefusesAnEmptyNameAndGlobal() throws Exception {
        String before = server.config();
        // type with no text leaves the name input empty.
        assertEquals("  #StatusLabel.Text = Enter a category name (e.g. Block or Consumable) first.\n",
                server.run("type #CategoryNameInput", "click #AddCategoryBtn"));
        // Global is refused in any case, and neither attempt changes config.json.
        assertEquals("  #StatusLabel.Text = Use Global Max Stack above instead of category 'global'.\n",
                server.run("type #CategoryNameInput Global", "click #AddCategoryBtn"));
        assertEquals(before, server.config());
    }

    @Test
    void ruleRowsPageAndStepEditAndDeleteTheirRule() throws Exception {
        // With five rules and four rows a page, Tool sits alone on page 2 as row 0.
        server.run("/bs set Food 10", "/bs set Ingredient 20", "/bs set Tool 30");
        String next = server.run("click #CatNextPage");
        assertTrue(next.contains("  #CatPageLabel.Text = 2 / 2\n") && next.contains("  #RuleName0.Text = Tool\n"), next);

        // Tool's 30 goes up by 16 to 46, which Torch takes. Dec brings it back to 30 and saves
        // that.
        server.run("click #RuleInc0");
        assertEquals(46, item("Torch").getMaxStack());
        server.run("click #RuleDec0");
        assertTrue(server.config().contains("\"Tool\": 30\n"));
        assertTrue(server.run("click #RuleEdit0")
                .startsWith("  #CategoryNameInput.Value = Tool\n  #CategoryValueInput.Value = 30\n"));

        // Deleting Tool leaves four rules, which fit on one page.
        String deleted = server.run("click #RuleDel0");
        assertFalse(server.config().contains("Tool"));
        assertTrue(deleted.contains("  #CatPageLabel.Text = 1 / 1\n"), deleted);
    }

    @Test
    void pagingStopsAtBothEndsAndARowClickFromAStaleViewIsIgnored() throws Exception {
        server.run("/bs set Food 10", "/bs set Ingredient 20", "/bs set Tool 30");
        // Prev on the first page and Next on the last leave the page where it is.
        assertTrue(server.run("click #CatPrevPage").contains("  #CatPageLabel.Text = 1 / 2\n"));
        server.run("click #CatNextPage");
        assertTrue(server.run("click #CatNextPage").contains("  #CatPageLabel.Text = 2 / 2\n"));

        // The view still shows Tool in row 0 of page 2, but with Food gone no rule stands there.
        server.run("/bs unset Food");
        // Nothing prints, and Tool, now on page 1, is not deleted in its place.
        assertEquals("", server.run("click #RuleDel0"));
        assertTrue(server.config().contains("\"Tool\": 30\n"));
    }

    @Test
    void resetRestoresTheDefaultsAndReloadRereadsConfigJson() throws Exception {
        String defaults = server.config();
        // Preset 64 and a Tool rule change config.json before Reset.
        server.run("click #Preset64", "type #CategoryNameInput Tool", "click #AddCategoryBtn");
        server.run("click #ResetButton");
        // Reset writes back the same bytes setup wrote and reapplies 99999.
        assertEquals(defaults, server.config());
        assertEquals(99999, item("Stick").getMaxStack());

        // Reload picks up a hand edit and pushes 777 back into the global field.
        server.writeConfig(defaults.replace("99999", "777"));
        assertTrue(server.run("click #ReloadButton").contains("  #GlobalStackInput.Value = 777\n"));
        assertEquals(777, item("Stick").getMaxStack());
    }

    @Test
    void closeSavesTheTypedGlobalAndClosesThePage() throws Exception {
        server.run("type #GlobalStackInput 250");
        // The file is edited behind the page. Close saves the 250 still in the field over that
        // edit and then closes, so esc finds no page.
        server.writeConfig(server.config().replace("250", "777"));
        assertEquals("Page closed.\n", server.run("click #CloseButton"));
        assertEquals("250", global());
        assertEquals("UI error: no page is open\n", server.run("esc"));
    }

    @Test
    void escSavesOnlyWhenThePlayerIsAllowed() throws Exception {
        // An operator's esc saves the page's 99999 over the hand-edited 777.
        server.writeConfig(server.config().replace("99999", "777"));
        server.run("esc");
        assertEquals("99999", global());

        server.run("/bs");
        server.writeConfig(server.config().replace("99999", "777"));
        // Without operator rights esc saves nothing, so the hand edit stands.
        server.run("deop", "esc");
        assertEquals("777", global());
    }

    @Test
    void settingsChangedByACommandWhileThePageIsOpenAreKeptOnEscAndOnARuleClick() throws Exception {
        // Values set by commands while the page is open survive esc and are not overwritten by
        // what the page showed.
        server.run("/bs set global 5000", "/bs set requireOp false", "esc");
        assertEquals("5000", global());
        assertTrue(server.config().contains("\"requireOp\": false"), server.config());

        // Likewise, a rule click after a command keeps the command's global of 4000 and applies
        // it.
        server.run("/bs", "/bs set global 4000", "click #RuleInc0");
        assertEquals("4000", global());
        assertEquals(4000, item("Stick").getMaxStack());
    }

    @Test
    void aRebuildRedrawsTheWholeViewIncludingInputs() {
        server.run("type #CategoryNameInput Tool", "click #Preset999");
        // A rebuild prints every element again, including the typed category name and the last
        // status.
        String rebuilt = server.run("rebuild");
        assertTrue(rebuilt.startsWith("  #GlobalStackInput.Value = 999\n  #CategoryNameInput.Value = Tool\n"), rebuilt);
        assertTrue(rebuilt.endsWith("  #StatusLabel.Text = Applied preset: 999 global max stack.\n"), rebuilt);
    }

    @Test
    void aDeniedPlayerGetsOnlyThePermissionDeniedStatus() throws Exception {
        String before = server.config();
        server.run("deop");
        // Only the status line is printed, and config.json stays unchanged.
        assertEquals("  #StatusLabel.Text = Permission denied: operator privileges required.\n",
                server.run("click #Preset64"));
        assertEquals(before, server.config());
    }
}
