/*
 * Server-side settings page for the plugin's global stack limit, the operator-only switch and
 * per-category limit overrides. build loads the layout, fills it from the draft fields through
 * applyView, and binds each control to an Action string, sometimes with input values attached.
 * Every client event is decoded into ConfigData and handled by handleDataEvent. It checks
 * permission, changes the draft fields or the plugin's category map, usually persists through
 * saveAndApply, and sends back a full or partial UI update. Rule rows are located by page number
 * plus row slot, recomputed from the plugin's category map on each event.
 */
package com.jaldafen.biggerstacks.page;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jaldafen.biggerstacks.BiggerStacksPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Draft fields start as copies of the plugin settings, are read from them again before each event
 * and before the save on dismiss, and are written back on save, so the page can redraw its inputs
 * without reading the plugin again.
 */
public class BiggerStacksConfigPage extends InteractiveCustomUIPage<BiggerStacksConfigPage.ConfigData> {
    private static final String UI_PATH = "BiggerStacks/BiggerStacksConfig.ui";
    /**
     * Number of rule rows per page. bindEvents and applyView both address #RuleRow0 through
     * #RuleRow{PAGE_SIZE-1} (and the matching Dec/Inc/Edit/Del ids), so changing it changes which
     * element ids are used.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Number of quick chips bound and shown. It is also the count passed to
     * getSuggestedCategories, so there are never more suggestions than chips.
     */
    private static final int QUICK_CHIP_COUNT = 5;

    private final PlayerRef owner;
    private final List<String> quickCategories;

    /**
     * saveAndApply writes draftGlobal and draftRequireOp back to the plugin, so these two drafts
     * are the values that actually get saved.
     */
    private int draftGlobal;
    private boolean draftRequireOp;
    private String draftCategoryName = "";
    /**
     * Default editor value, also used by reset and by a quick chip whose category has no stored
     * limit.
     */
    private int draftCategoryValue = 64;
    /**
     * Zero-based page index. applyView clamps it into range on every render, so it stays valid
     * after rules are deleted.
     */
    private int currentPage = 0;
    private String statusMessage = "Changes are saved and applied automatically.";
    /**
     * Set only by the close action, so onDismiss does not save a second time after the Close
     * button already saved.
     */
    private boolean dismissedViaClose = false;

    public BiggerStacksConfigPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, ConfigData.CODEC);
        this.owner = playerRef;
        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
        this.draftGlobal = plugin.getGlobalMaxStack();
        this.draftRequireOp = plugin.isRequireOp();
        // Fetched once, so the chip labels and the quick_ index mapping stay fixed while this page
        // is open.
        this.quickCategories = plugin.getSuggestedCategories(QUICK_CHIP_COUNT);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder builder,
                      @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        // The layout is appended before any values are set, so the element ids used by applyView
        // exist when the commands run.
        builder.append(UI_PATH);
        applyView(builder, true);
        bindEvents(events);
    }

    private void bindEvents(UIEventBuilder events) {
        // Global max stack
        events.addEventBinding(CustomUIEventBindingType.Activating, "#GlobalDec",
                EventData.of(ConfigData.KEY_ACTION, "g_dec"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#GlobalInc",
                EventData.of(ConfigData.KEY_ACTION, "g_inc"), false);
        // Fires as the player edits the field. The element value is sent under KEY_GLOBAL, and
        // g_set reads it from the Double field global.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#GlobalStackInput",
                new EventData()
                        .append(ConfigData.KEY_ACTION, "g_set")
                        .append(ConfigData.KEY_GLOBAL, "#GlobalStackInput.Value"),
                false);

        // Global presets
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Preset64",
                EventData.of(ConfigData.KEY_ACTION, "preset_64"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Preset999",
                EventData.of(ConfigData.KEY_ACTION, "preset_999"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Preset5000",
                EventData.of(ConfigData.KEY_ACTION, "preset_5000"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Preset99999",
                EventData.of(ConfigData.KEY_ACTION, "preset_99999"), false);

        // Permissions
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ToggleRequireOp",
                EventData.of(ConfigData.KEY_ACTION, "toggle_op"), false);

        // Category add / edit
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#CategoryNameInput",
                new EventData()
                        .append(ConfigData.KEY_ACTION, "cat_name_changed")
                        .append(ConfigData.KEY_CAT_NAME, "#CategoryNameInput.Value"),
                false);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#CategoryValueInput",
                new EventData()
                        .append(ConfigData.KEY_ACTION, "cat_val_changed")
                        .append(ConfigData.KEY_CAT_VALUE, "#CategoryValueInput.Value"),
                false);
        // Carries both inputs' current values so cat_add does not depend on earlier ValueChanged
        // events having arrived. It falls back to the drafts only when a value is absent.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddCategoryBtn",
                new EventData()
                        .append(ConfigData.KEY_ACTION, "cat_add")
                        .append(ConfigData.KEY_CAT_NAME, "#CategoryNameInput.Value")
                        .append(ConfigData.KEY_CAT_VALUE, "#CategoryValueInput.Value"),
                false);

        // Quick category chips
        for (int i = 0; i < QUICK_CHIP_COUNT; i++) {
            // Chip i sends quick_i, and handleDynamicAction resolves i against quickCategories.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#QuickCat" + i,
                    EventData.of(ConfigData.KEY_ACTION, "quick_" + i), false);
        }

        // Pagination
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CatPrevPage",
                EventData.of(ConfigData.KEY_ACTION, "page_prev"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CatNextPage",
                EventData.of(ConfigData.KEY_ACTION, "page_next"), false);

        // Rule rows (dec / inc / edit / delete)
        for (int row = 0; row < PAGE_SIZE; row++) {
            // Rows send slot numbers, not category names. The category is looked up from
            // currentPage and the slot when the event is handled, so the order of the rule list
            // must stay the same between render and click.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RuleDec" + row,
                    EventData.of(ConfigData.KEY_ACTION, "r_dec_" + row), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RuleInc" + row,
                    EventData.of(ConfigData.KEY_ACTION, "r_inc_" + row), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RuleEdit" + row,
                    EventData.of(ConfigData.KEY_ACTION, "r_edit_" + row), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RuleDel" + row,
                    EventData.of(ConfigData.KEY_ACTION, "r_del_" + row), false);
        }

        // Footer
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton",
                EventData.of(ConfigData.KEY_ACTION, "reset"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ReloadButton",
                EventData.of(ConfigData.KEY_ACTION, "reload"), false);
        // Sends the global field's current value so a typed number that never fired ValueChanged
        // is still clamped and saved on close.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                new EventData()
                        .append(ConfigData.KEY_ACTION, "close")
                        .append(ConfigData.KEY_GLOBAL, "#GlobalStackInput.Value"),
                false);
    }

    /**
     * When updateInputs is false, the input values are not resent, so text the player is typing is
     * not overwritten. Everything else is always redrawn.
     */
    private void applyView(UICommandBuilder builder, boolean updateInputs) {
        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();

        if (updateInputs) {
            builder.set("#GlobalStackInput.Value", draftGlobal);
            builder.set("#CategoryNameInput.Value", draftCategoryName != null ? draftCategoryName : "");
            builder.set("#CategoryValueInput.Value", draftCategoryValue);
        }

        builder.set("#ToggleRequireOp.Text", draftRequireOp ? "OP ONLY" : "EVERYONE");

        // Quick category chips
        for (int i = 0; i < QUICK_CHIP_COUNT; i++) {
            // Chips beyond the suggestion list are hidden, and their text is left unchanged.
            boolean show = i < quickCategories.size();
            builder.set("#QuickCat" + i + ".Visible", show);
            if (show) {
                builder.set("#QuickCat" + i + ".Text", quickCategories.get(i));
            }
        }

        // Snapshot of the category map in its iteration order. Row slots index into this list, and
        // handleDynamicAction rebuilds it the same way.
        List<Map.Entry<String, Integer>> rules = new ArrayList<>(plugin.getCategoryLimits().entrySet());
        // Example: 9 rules gives ceil(9/4) = 3 pages. 0 rules gives max(1, 0) = 1, so the label
        // reads "1 / 1" instead of "1 / 0".
        int maxPage = Math.max(1, (int) Math.ceil(rules.size() / (double) PAGE_SIZE));
        // Keeps the page valid after shrinking. For example, if currentPage is 2 and rules drop to
        // 8, maxPage becomes 2 and currentPage becomes 1.
        currentPage = Math.max(0, Math.min(currentPage, maxPage - 1));
        builder.set("#CatPageLabel.Text", (currentPage + 1) + " / " + maxPage);
        builder.set("#EmptyRulesLabel.Visible", rules.isEmpty());

        // Example: page index 1, row 2 shows rule index 1*4+2 = 6.
        int start = currentPage * PAGE_SIZE;
        for (int row = 0; row < PAGE_SIZE; row++) {
            int idx = start + row;
            boolean visible = idx < rules.size();
            builder.set("#RuleRow" + row + ".Visible", visible);
            if (visible) {
                Map.Entry<String, Integer> entry = rules.get(idx);
                // The match count is computed for each visible row on every render.
                int matches = plugin.countMatchingStackableItems(entry.getKey());
                builder.set("#RuleName" + row + ".Text", entry.getKey());
                builder.set("#RuleMatch" + row + ".Text", formatCount(matches) + (matches == 1 ? " item" : " items"));
                builder.set("#RuleVal" + row + ".Text", formatCount(entry.getValue()));
            }
        }

        updateSummaryAndStatus(builder, plugin, rules.size());
    }

    /**
     * The summary shows draftGlobal, not the plugin's stored value, so it reflects the draft even
     * before a save.
     */
    private void updateSummaryAndStatus(UICommandBuilder builder, BiggerStacksPlugin plugin, int overrideCount) {
        int stackable = plugin.getTotalStackableCount();
        builder.set("#SummaryLabel.Text",
                "Stackable: " + formatCount(stackable) + " items  |  "
                        + overrideCount + (overrideCount == 1 ? " override" : " overrides")
                        + "  |  Global: " + formatCount(draftGlobal));
        builder.set("#StatusLabel.Text", statusMessage);
    }

    @Override
    protected void rebuild() {
        UICommandBuilder builder = new UICommandBuilder();
        // A rebuild resends the full view including inputs, overwriting anything typed but not yet
        // submitted.
        applyView(builder, true);
        sendUpdate(builder, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull ConfigData data) {
        // An event with no action is ignored, and no update is sent.
        if (data == null || data.action == null) {
            return;
        }

        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
        // Permission is checked on every event, so a change to the op requirement takes effect on
        // the next event. A denied event only updates the status label and changes no state.
        if (plugin.isRequireOp() && !owner.hasPermission("biggerstacks.admin")) {
            statusMessage = "Permission denied: operator privileges required.";
            UICommandBuilder deny = new UICommandBuilder();
            deny.set("#StatusLabel.Text", statusMessage);
            sendUpdate(deny, false);
            return;
        }

        // A command or another page may have changed these since the last event, and every save
        // writes them back.
        draftGlobal = plugin.getGlobalMaxStack();
        draftRequireOp = plugin.isRequireOp();

        // refreshInputs controls whether input values are resent. fullRefresh chooses between a
        // full applyView and a summary-and-status update only. Cases that return early send their
        // own update or none.
        boolean refreshInputs = true;
        boolean fullRefresh = true;

        String action = data.action;
        switch (action) {
            case "g_dec" -> {
                // stepDown clamps the result, and saveAndApply then persists it and applies stack
                // sizes.
                draftGlobal = stepDown(draftGlobal);
                statusMessage = "Global max stack set to " + formatCount(draftGlobal) + ".";
                saveAndApply();
            }
            case "g_inc" -> {
                draftGlobal = stepUp(draftGlobal);
                statusMessage = "Global max stack set to " + formatCount(draftGlobal) + ".";
                saveAndApply();
            }
            case "g_set" -> {
                // When no value arrives, nothing is saved or sent.
                if (data.global == null) {
                    return;
                }
                // The typed value is rounded and clamped. If clampStack leaves it unchanged, only
                // the summary and status are sent, so the field the player is editing is not
                // rewritten. If the clamp changed it, a full refresh pushes the clamped number
                // back into the field.
                int raw = (int) Math.round(data.global);
                int clamped = BiggerStacksPlugin.clampStack(raw);
                draftGlobal = clamped;
                refreshInputs = clamped != raw;
                fullRefresh = refreshInputs;
                statusMessage = "Global max stack set to " + formatCount(draftGlobal) + ".";
                saveAndApply();
            }
            case "preset_64" -> {
                draftGlobal = 64;
                statusMessage = "Applied preset: 64 global max stack.";
                saveAndApply();
            }
            case "preset_999" -> {
                draftGlobal = 999;
                statusMessage = "Applied preset: 999 global max stack.";
                saveAndApply();
            }
            case "preset_5000" -> {
                draftGlobal = 5000;
                statusMessage = "Applied preset: 5,000 global max stack.";
                saveAndApply();
            }
            case "preset_99999" -> {
                draftGlobal = 99999;
                statusMessage = "Applied preset: 99,999 global max stack.";
                saveAndApply();
            }
            case "toggle_op" -> {
                draftRequireOp = !draftRequireOp;
                // Saves the config directly without applyStackSizes, since only the permission
                // flag changed. Inputs are not resent because no input depends on it.
                plugin.setRequireOp(draftRequireOp);
                plugin.saveConfig();
                statusMessage = draftRequireOp
                        ? "Commands & UI restricted to OPs."
                        : "Commands & UI unlocked for everyone.";
                refreshInputs = false;
            }
            case "cat_name_changed" -> {
                // Only the draft is stored, and no update is sent. cat_add uses this draft when
                // its event carries no name.
                draftCategoryName = data.catName != null ? data.catName : "";
                return;
            }
            case "cat_val_changed" -> {
                if (data.catValue != null) {
                    // The draft value is clamped here. A missing value leaves the previous draft
                    // in place.
                    draftCategoryValue = BiggerStacksPlugin.clampStack((int) Math.round(data.catValue));
                }
                return;
            }
            case "cat_add" -> {
                // Event values take priority over the drafts, and the name is trimmed in both
                // cases, so "  Block " is stored as "Block".
                String name = data.catName != null ? data.catName.trim() : draftCategoryName.trim();
                // The value is not clamped here. The clamp happens when it is stored into
                // draftCategoryValue below.
                int value = data.catValue != null
                        ? (int) Math.round(data.catValue)
                        : draftCategoryValue;
                // Empty names and the reserved name "global" in any letter case are rejected with
                // a status-only update and no save.
                if (name.isEmpty()) {
                    statusMessage = "Enter a category name (e.g. Block or Consumable) first.";
                    UICommandBuilder err = new UICommandBuilder();
                    err.set("#StatusLabel.Text", statusMessage);
                    sendUpdate(err, false);
                    return;
                }
                if ("global".equalsIgnoreCase(name)) {
                    statusMessage = "Use Global Max Stack above instead of category 'global'.";
                    UICommandBuilder err = new UICommandBuilder();
                    err.set("#StatusLabel.Text", statusMessage);
                    sendUpdate(err, false);
                    return;
                }
                draftCategoryName = name;
                draftCategoryValue = BiggerStacksPlugin.clampStack(value);
                // setCategoryLimit changes the map, and saveAndApply then writes the whole config
                // and reapplies stack sizes.
                plugin.setCategoryLimit(draftCategoryName, draftCategoryValue);
                saveAndApply();
                // Counted after the limit is saved, for the confirmation message.
                int matches = plugin.countMatchingStackableItems(draftCategoryName);
                statusMessage = "Saved '" + draftCategoryName + "' = "
                        + formatCount(draftCategoryValue) + " (" + formatCount(matches) + " items).";
            }
            case "page_prev" -> {
                // On the first page the index stays at 0, but the status message and refresh are
                // still sent.
                if (currentPage > 0) {
                    currentPage--;
                }
                refreshInputs = false;
                statusMessage = "Showing category overrides page " + (currentPage + 1) + ".";
            }
            case "page_next" -> {
                // Same page formula as applyView, so next-page stops on the last page that
                // actually has rows.
                int maxPage = Math.max(1, (int) Math.ceil(plugin.getCategoryLimits().size() / (double) PAGE_SIZE));
                if (currentPage + 1 < maxPage) {
                    currentPage++;
                }
                refreshInputs = false;
                statusMessage = "Showing category overrides page " + (currentPage + 1) + ".";
            }
            case "reset" -> {
                // After the reset, the drafts are read back from the plugin so later saves do not
                // restore the old values. The category editor and page are cleared too.
                plugin.resetToDefaults();
                draftGlobal = plugin.getGlobalMaxStack();
                draftRequireOp = plugin.isRequireOp();
                draftCategoryName = "";
                draftCategoryValue = 64;
                currentPage = 0;
                statusMessage = "Restored default settings and re-applied stack sizes.";
            }
            case "reload" -> {
                // Reads the config from disk and applies it. The draft name and value in the
                // category editor are kept.
                plugin.reloadConfig();
                plugin.applyStackSizes();
                draftGlobal = plugin.getGlobalMaxStack();
                draftRequireOp = plugin.isRequireOp();
                currentPage = 0;
                statusMessage = "Reloaded config.json from disk and re-applied stack sizes.";
            }
            case "close" -> {
                if (data.global != null) {
                    // A missing value leaves the current draft in place, and it is saved either
                    // way.
                    draftGlobal = BiggerStacksPlugin.clampStack((int) Math.round(data.global));
                }
                dismissedViaClose = true;
                saveAndApply();
                // Returns without sending an update because the page is being closed.
                close();
                return;
            }
            default -> {
                // quick_ and r_edit_ only load the editor, so only the two inputs and the status
                // are sent. Other handled dynamic actions fall through to a full refresh without
                // resending inputs. Unrecognized actions send nothing.
                if (handleDynamicAction(plugin, action)) {
                    if (action.startsWith("quick_") || action.startsWith("r_edit_")) {
                        UICommandBuilder update = new UICommandBuilder();
                        update.set("#CategoryNameInput.Value", draftCategoryName);
                        update.set("#CategoryValueInput.Value", draftCategoryValue);
                        update.set("#StatusLabel.Text", statusMessage);
                        sendUpdate(update, false);
                        return;
                    }
                    refreshInputs = false;
                    break;
                }
                return;
            }
        }

        UICommandBuilder update = new UICommandBuilder();
        if (fullRefresh) {
            applyView(update, refreshInputs);
        } else {
            // Used only when g_set was not clamped, so the rule list is left as it was.
            updateSummaryAndStatus(update, plugin, plugin.getCategoryLimits().size());
        }
        sendUpdate(update, false);
    }

    /**
     * Returns true only when an action matched and its index resolved to an existing chip or rule.
     * Then statusMessage and the drafts or plugin settings have been updated.
     */
    private boolean handleDynamicAction(BiggerStacksPlugin plugin, String action) {
        if (action.startsWith("quick_")) {
            int idx = parseSuffixIndex(action, "quick_");
            // Out-of-range or unparsable chip indices are ignored, and no update is sent.
            if (idx < 0 || idx >= quickCategories.size()) {
                return false;
            }
            String cat = quickCategories.get(idx);
            draftCategoryName = cat;
            // Matches the stored category regardless of letter case, so chip "Block" finds a limit
            // stored as "block". It falls back to 64 when there is none.
            Integer current = findLimitIgnoreCase(plugin.getCategoryLimits(), cat);
            draftCategoryValue = current != null ? current : 64;
            int matches = plugin.countMatchingStackableItems(cat);
            statusMessage = "Loaded '" + cat + "' into editor (" + formatCount(matches) + " items).";
            return true;
        }

        if (action.startsWith("r_dec_") || action.startsWith("r_inc_")
                || action.startsWith("r_edit_") || action.startsWith("r_del_")) {
            // The slot is the number after the last underscore. For example, "r_del_3" gives 3.
            int row = parseRowSuffix(action);
            if (row < 0) {
                return false;
            }
            List<Map.Entry<String, Integer>> rules = new ArrayList<>(plugin.getCategoryLimits().entrySet());
            // A click from a view made stale by a change to the rule list can point past the end,
            // and it is then ignored.
            int idx = currentPage * PAGE_SIZE + row;
            if (idx < 0 || idx >= rules.size()) {
                return false;
            }
            String cat = rules.get(idx).getKey();
            int value = rules.get(idx).getValue();

            if (action.startsWith("r_dec_")) {
                // A rule's limit is stepped by the same scale as the global limit, and it is saved
                // at once.
                value = stepDown(value);
                plugin.setCategoryLimit(cat, value);
                saveAndApply();
                statusMessage = cat + " limit set to " + formatCount(value) + ".";
                return true;
            }
            if (action.startsWith("r_inc_")) {
                value = stepUp(value);
                plugin.setCategoryLimit(cat, value);
                saveAndApply();
                statusMessage = cat + " limit set to " + formatCount(value) + ".";
                return true;
            }
            // Only loads the rule into the editor drafts. Nothing is saved until ADD / SET sends
            // cat_add.
            if (action.startsWith("r_edit_")) {
                draftCategoryName = cat;
                draftCategoryValue = rules.get(idx).getValue();
                statusMessage = "Editing '" + cat + "' (" + formatCount(draftCategoryValue) + "). Change value and click ADD / SET.";
                return true;
            }
            if (action.startsWith("r_del_")) {
                // Removal shrinks the rule list, and applyView then pulls currentPage back into
                // range if the last page emptied.
                plugin.removeCategoryLimit(cat);
                saveAndApply();
                statusMessage = "Removed category override '" + cat + "'.";
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // If the page closes any way other than the Close button, the drafts are still saved, but
        // only when the owner currently passes the same permission test as handleDataEvent.
        if (!dismissedViaClose) {
            BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
            if (!plugin.isRequireOp() || owner.hasPermission("biggerstacks.admin")) {
                draftGlobal = plugin.getGlobalMaxStack();
                draftRequireOp = plugin.isRequireOp();
                saveAndApply();
            }
        }
    }

    /**
     * Writes only the global limit and the op flag. Category limits are changed on the plugin
     * before this is called, and saveConfig persists them along with these two.
     */
    private void saveAndApply() {
        BiggerStacksPlugin plugin = BiggerStacksPlugin.getInstance();
        plugin.setGlobalMaxStack(draftGlobal);
        plugin.setRequireOp(draftRequireOp);
        plugin.saveConfig();
        plugin.applyStackSizes();
    }

    private static int stepUp(int current) {
        // The step grows with the value. For example, 10 goes to 11, 16 to 32, 128 to 228, and
        // 2000 to 3000. The result is then clamped.
        int step = current < 16 ? 1 : current < 128 ? 16 : current < 2000 ? 100 : 1000;
        return BiggerStacksPlugin.clampStack(current + step);
    }

    private static int stepDown(int current) {
        // Uses <= so that stepping down from a boundary undoes the step up to it. For example, 32
        // goes to 16, 228 to 128, 3000 to 2000, and 16 to 15.
        int step = current <= 16 ? 1 : current <= 128 ? 16 : current <= 2000 ? 100 : 1000;
        return BiggerStacksPlugin.clampStack(current - step);
    }

    private static int parseSuffixIndex(String action, String prefix) {
        try {
            // For example, "quick_2" gives 2. Non-numeric suffixes return -1. A suffix like "-1"
            // also parses to a negative number, which the caller's bounds check rejects.
            return Integer.parseInt(action.substring(prefix.length()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static int parseRowSuffix(String action) {
        int lastUnderscore = action.lastIndexOf('_');
        // Rejects actions with no underscore or with nothing after the last one, before parsing.
        if (lastUnderscore < 0 || lastUnderscore + 1 >= action.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(action.substring(lastUnderscore + 1));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Nullable
    private static Integer findLimitIgnoreCase(Map<String, Integer> map, String category) {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(category)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String formatCount(int value) {
        // A fixed US locale keeps the grouping stable whatever the server locale is. For example,
        // 99999 becomes "99,999".
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Decoded form of one client event. Every field is null when its key is absent, and
     * handleDataEvent checks each one before use.
     */
    public static class ConfigData {
        public static final String KEY_ACTION = "Action";
        /**
         * The three value keys are the ones bound to element value references in bindEvents. Both
         * numeric inputs arrive as Double and are rounded by the handler.
         */
        public static final String KEY_GLOBAL = "@Global";
        public static final String KEY_CAT_NAME = "@CatName";
        public static final String KEY_CAT_VALUE = "@CatValue";

        @Nullable
        public String action;
        @Nullable
        public Double global;
        @Nullable
        public String catName;
        @Nullable
        public Double catValue;

        /**
         * Maps each key to its field both ways. A key missing from an event leaves that field
         * null.
         */
        public static final BuilderCodec<ConfigData> CODEC = BuilderCodec.builder(ConfigData.class, ConfigData::new)
                .append(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (cfg, val, extra) -> cfg.action = val,
                        (cfg, extra) -> cfg.action)
                .add()
                .append(new KeyedCodec<>(KEY_GLOBAL, Codec.DOUBLE),
                        (cfg, val, extra) -> cfg.global = val,
                        (cfg, extra) -> cfg.global)
                .add()
                .append(new KeyedCodec<>(KEY_CAT_NAME, Codec.STRING),
                        (cfg, val, extra) -> cfg.catName = val,
                        (cfg, extra) -> cfg.catName)
                .add()
                .append(new KeyedCodec<>(KEY_CAT_VALUE, Codec.DOUBLE),
                        (cfg, val, extra) -> cfg.catValue = val,
                        (cfg, extra) -> cfg.catValue)
                .add()
                .build();
    }
}
