/*
 * Raises or lowers the maximum stack size of every item that was stackable to begin with, using
 * limits read from a small JSON config in the plugin's data directory. Setup loads or creates the
 * config and registers the /bs command; start then walks the item asset map and writes each item's
 * target size into its private maxStack field through reflection, invalidating the item's packet
 * cache when a value changes. A target comes from the first configured category matching an item,
 * then the Consumable and Block entries for consumable or block items, then the global limit, all
 * clamped to 1..99999. The category map, global limit and first-seen stack sizes are shared state,
 * and most methods that change or apply them are synchronized.
 */
package com.jaldafen.biggerstacks;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.jaldafen.biggerstacks.command.BiggerStacksCommand;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class BiggerStacksPlugin extends JavaPlugin {

    /**
     * Bounds used by clampStack for every limit that is read, set or applied.
     */
    public static final int MIN_STACK = 1;
    public static final int MAX_STACK = 99999;

    public static final int DEFAULT_GLOBAL_MAX_STACK = 99999;

    /**
     * Set by the constructor so the command class can reach the live plugin through getInstance;
     * it stays null until the server constructs the plugin.
     */
    private static BiggerStacksPlugin instance;
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private int globalMaxStack = DEFAULT_GLOBAL_MAX_STACK;
    private boolean requireOp = true;

    /**
     * Kept in insertion order, so resolveTargetStack's first match and the saved file both follow
     * the order in which entries were added or loaded. Keys keep the spelling they were first
     * given, and every lookup compares them case-insensitively.
     */
    private final Map<String, Integer> categoryLimits = new LinkedHashMap<>();

    // First-seen max stack per item id, used to decide whether an item was stackable before this plugin changed it.
    private final Map<String, Integer> originalMaxStacks = new ConcurrentHashMap<>();

    /**
     * Written by applyStackSizes and read without locking by the getters; volatile makes a
     * finished run's counts visible to other threads.
     */
    private volatile int lastAppliedCount = 0;
    private volatile int totalStackableCount = 0;

    public BiggerStacksPlugin(JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static BiggerStacksPlugin getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        LOGGER.at(Level.INFO).log("[BiggerStacks] Loading...");

        // The config must be loaded before start runs applyStackSizes, because the limits applied
        // there come from here.
        reloadConfig();

        getCommandRegistry().registerCommand(new BiggerStacksCommand());
        LOGGER.at(Level.INFO).log("[BiggerStacks] /bs command registered.");
    }

    @Override
    protected void start() {
        LOGGER.at(Level.INFO).log("[BiggerStacks] Starting...");
        applyStackSizes();
    }

    /**
     * A missing or unparsable globalMaxStack or requireOp falls back to its default, while
     * category limits are replaced wholesale. When no file exists, the defaults are written out
     * instead. Loaded values are not pushed to items here; a later applyStackSizes call does that.
     */
    public synchronized void reloadConfig() {
        try {
            Path configPath = getDataDirectory().resolve("config.json");
            if (Files.exists(configPath)) {
                // Cleared before parsing so that categories removed from the file don't survive a
                // reload.
                categoryLimits.clear();

                String content = Files.readString(configPath);
                // Example: 250000 in the file is clamped to 99999, and -5 becomes 1.
                globalMaxStack = clampStack(parseJsonInt(content, "globalMaxStack", DEFAULT_GLOBAL_MAX_STACK));
                requireOp = parseJsonBoolean(content, "requireOp", true);

                // parseJsonMap has already dropped entries whose values are not integers; the
                // remaining values are clamped as they are copied in.
                Map<String, Integer> loadedCategories = parseJsonMap(content, "categoryLimits");
                if (loadedCategories != null) {
                    for (Map.Entry<String, Integer> entry : loadedCategories.entrySet()) {
                        categoryLimits.put(entry.getKey(), clampStack(entry.getValue()));
                    }
                }

                LOGGER.at(Level.INFO).log("[BiggerStacks] Config loaded from config.json");
            } else {
                saveDefaultConfig();
            }
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[BiggerStacks] Failed to load config: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the whole file from memory, in the layout that the parse helpers read back,
     * creating the data directory first when needed. Failures are logged, not thrown, so callers
     * can't tell that a save failed.
     */
    public synchronized void saveConfig() {
        try {
            if (!Files.exists(getDataDirectory())) {
                Files.createDirectories(getDataDirectory());
            }
            Path configPath = getDataDirectory().resolve("config.json");
            StringBuilder json = new StringBuilder();
            json.append("{\n");
            json.append("  \"globalMaxStack\": ").append(globalMaxStack).append(",\n");
            json.append("  \"requireOp\": ").append(requireOp).append(",\n");
            json.append("  \"categoryLimits\": {\n");

            int i = 0;
            for (Map.Entry<String, Integer> entry : categoryLimits.entrySet()) {
                // Escape any embedded quotes/backslashes so a category name like foo"bar can't break the JSON.
                String safeKey = entry.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
                json.append("    \"").append(safeKey).append("\": ").append(entry.getValue());
                i++;
                // A comma follows every entry except the last; i counts the entries written so far
                // and is compared with the map's size.
                if (i < categoryLimits.size()) json.append(",");
                json.append("\n");
            }

            json.append("  }\n");
            json.append("}");

            Files.writeString(configPath, json.toString());
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).log("[BiggerStacks] Failed to save config: " + e.getMessage());
        }
    }

    /**
     * Defaults are written only when no file exists, so an existing config is never overwritten
     * here.
     */
    private void saveDefaultConfig() {
        if (!Files.exists(getDataDirectory().resolve("config.json"))) {
            resetDefaultsInMemory();
            saveConfig();
        }
    }

    /**
     * Consumable at 64 and Block at 5000 are the only seeded entries; every other item falls back
     * to the global limit of 99999.
     */
    private void resetDefaultsInMemory() {
        globalMaxStack = DEFAULT_GLOBAL_MAX_STACK;
        requireOp = true;
        categoryLimits.clear();
        categoryLimits.put("Consumable", 64);
        categoryLimits.put("Block", 5000);
    }

    /**
     * Memory is reset first, then saved, then pushed to the items, so the live values match the
     * saved file.
     */
    public synchronized void resetToDefaults() {
        resetDefaultsInMemory();
        saveConfig();
        applyStackSizes();
    }

    /**
     * Returns the number of originally stackable items processed, including those already at their
     * target. It returns 0 if the asset map or the maxStack field can't be reached. Items whose
     * first-seen max stack was 1 are never touched.
     */
    public synchronized int applyStackSizes() {
        try {
            Collection<Item> items = Item.getAssetMap().getAssetMap().values();
            LOGGER.at(Level.INFO).log("[BiggerStacks] Processing %d items...", items.size());

            // The private field is opened and written through reflection; a missing field throws
            // NoSuchFieldException, which the catch below turns into a return of 0.
            Field maxStackField = Item.class.getDeclaredField("maxStack");
            maxStackField.setAccessible(true);

            int stackable = 0;
            int updated = 0;

            for (Item item : items) {
                // The check uses the first-seen size, so an item this plugin has already changed
                // is still judged by its value before any change.
                if (!isOriginallyStackable(item)) continue;
                stackable++;

                int newStackSize = resolveTargetStack(item);

                // Only items whose size actually changes are written and have their packet cache
                // invalidated.
                if (item.getMaxStack() != newStackSize) {
                    maxStackField.setInt(item, newStackSize);
                    item.invalidatePacketCache();
                }
                updated++;
            }

            totalStackableCount = stackable;
            lastAppliedCount = updated;

            LOGGER.at(Level.INFO).log("[BiggerStacks] Updated stack sizes for %d items.", updated);
            return updated;
        } catch (Exception e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("[BiggerStacks] Failed to modify stack sizes");
            return 0;
        }
    }

    /**
     * Example: an item first seen with max stack 64 is recorded as 64, and it stays stackable even
     * after a limit of 1 is applied to it. Items without an id have no recorded baseline and are
     * judged by their current size.
     */
    private boolean isOriginallyStackable(Item item) {
        if (item == null) return false;
        String id = item.getId();
        int current = item.getMaxStack();
        if (id == null) return current > 1;

        // putIfAbsent keeps the first-seen value, so later changes made by this plugin don't affect the baseline.
        Integer original = originalMaxStacks.putIfAbsent(id, current);
        int baseline = original != null ? original : current;
        return baseline > 1;
    }

    /**
     * The item's own categories, in their order, are checked against the configured limits in
     * insertion order; after that come the Consumable entry for consumable items, then the Block
     * entry for block items, then the global limit. Example: with Consumable 64 and Block 5000, a
     * block item with no matching category resolves to 5000, and an item that is both consumable
     * and a block gets 64.
     */
    private int resolveTargetStack(Item item) {
        if (item.getCategories() != null && !categoryLimits.isEmpty()) {
            for (String cat : item.getCategories()) {
                for (Map.Entry<String, Integer> entry : categoryLimits.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(cat)) {
                        return clampStack(entry.getValue());
                    }
                }
            }
        }

        if (item.isConsumable()) {
            Integer consumableLimit = findCategoryLimitIgnoreCase("Consumable");
            if (consumableLimit != null) return clampStack(consumableLimit);
        }

        if (item.hasBlockType()) {
            Integer blockLimit = findCategoryLimitIgnoreCase("Block");
            if (blockLimit != null) return clampStack(blockLimit);
        }

        return clampStack(globalMaxStack);
    }

    /**
     * Returns null when no entry matches, which lets resolveTargetStack fall through to its next
     * rule.
     */
    private Integer findCategoryLimitIgnoreCase(String category) {
        for (Map.Entry<String, Integer> entry : categoryLimits.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(category)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Uses the same matching as resolveTargetStack but tests a single category, so Consumable and
     * Block also match through the item's flags. countMatchingStackableItems relies on it to count
     * which items a category covers.
     */
    public static boolean matchesCategory(Item item, String category) {
        if (item == null || category == null || category.isEmpty()) return false;
        if (item.getCategories() != null) {
            for (String cat : item.getCategories()) {
                if (category.equalsIgnoreCase(cat)) return true;
            }
        }
        if ("Consumable".equalsIgnoreCase(category) && item.isConsumable()) return true;
        return "Block".equalsIgnoreCase(category) && item.hasBlockType();
    }

    /**
     * Returns 0 for blank input or if the asset map can't be read. Like applyStackSizes, it
     * records first-seen sizes for any items not yet seen.
     */
    public int countMatchingStackableItems(String category) {
        if (category == null || category.isBlank()) return 0;
        try {
            Collection<Item> items = Item.getAssetMap().getAssetMap().values();
            int count = 0;
            for (Item item : items) {
                if (isOriginallyStackable(item) && matchesCategory(item, category)) {
                    count++;
                }
            }
            return count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Block and Consumable always come first, followed by the categories of originally stackable
     * items, most common first, until max entries are reached. List.sort is stable, so categories
     * with equal counts keep the order in which they were first seen. Example: max 3 yields Block,
     * Consumable and the most frequent remaining category.
     */
    public List<String> getSuggestedCategories(int max) {
        List<String> suggestions = new ArrayList<>();
        if (max <= 0) return suggestions;

        suggestions.add("Block");
        if (suggestions.size() >= max) return suggestions;

        suggestions.add("Consumable");
        if (suggestions.size() >= max) return suggestions;

        try {
            Collection<Item> items = Item.getAssetMap().getAssetMap().values();
            Map<String, Integer> freq = new LinkedHashMap<>();
            for (Item item : items) {
                if (!isOriginallyStackable(item)) continue;
                var cats = item.getCategories();
                if (cats == null) continue;
                for (String cat : cats) {
                    if (cat == null || cat.isBlank()) continue;
                    // Skipped because Block and Consumable are already at the front of the list.
                    if ("Block".equalsIgnoreCase(cat) || "Consumable".equalsIgnoreCase(cat)) continue;
                    freq.merge(cat, 1, Integer::sum);
                }
            }

            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(freq.entrySet());
            sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

            for (Map.Entry<String, Integer> entry : sorted) {
                boolean alreadyAdded = false;
                // Frequency keys are case-sensitive, so Tool and tool are counted separately; this
                // check keeps only the first spelling of such a pair.
                for (String s : suggestions) {
                    if (s.equalsIgnoreCase(entry.getKey())) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    suggestions.add(entry.getKey());
                    if (suggestions.size() >= max) break;
                }
            }
        } catch (Exception ignored) {}

        return suggestions;
    }

    /**
     * Example: clampStack(0) is 1, clampStack(150000) is 99999, and 500 is returned unchanged.
     */
    public static int clampStack(int value) {
        return Math.max(MIN_STACK, Math.min(MAX_STACK, value));
    }

    // Minimal hand-written parsing for the plugin's own config format
    private int parseJsonInt(String json, String key, int defaultValue) {
        // Finds the first quoted key directly followed by a colon, skips whitespace, then reads a
        // run of digits and minus signs. Example: "globalMaxStack": 5000 yields 5000, while a key
        // with a space before its colon is not found and the default is returned.
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx == -1) return defaultValue;
        int start = idx + search.length();
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) end++;
        try {
            // An empty run, such as a quoted value, makes parseInt throw, and the default is
            // returned.
            return Integer.parseInt(json.substring(start, end));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean parseJsonBoolean(String json, String key, boolean defaultValue) {
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx == -1) return defaultValue;
        int start = idx + search.length();
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        // Only the exact lowercase words are recognised; anything else, including a quoted "true",
        // returns the default.
        if (json.startsWith("true", start)) return true;
        if (json.startsWith("false", start)) return false;
        return defaultValue;
    }

    /**
     * Takes the text between the first { after the key and the next }, splits it on commas, and
     * keeps each pair whose value parses as an integer, stripping quotes from the key. It returns
     * an empty map, never null. Example: {"Block": 5000, "Tool": x} yields only Block mapped to
     * 5000.
     */
    private Map<String, Integer> parseJsonMap(String json, String key) {
        Map<String, Integer> map = new LinkedHashMap<>();
        String search = "\"" + key + "\":";
        int idx = json.indexOf(search);
        if (idx == -1) return map;

        int startObj = json.indexOf("{", idx);
        int endObj = json.indexOf("}", startObj);
        if (startObj == -1 || endObj == -1) return map;

        String mapContent = json.substring(startObj + 1, endObj);
        String[] entries = mapContent.split(",");
        for (String entry : entries) {
            int colonIdx = entry.indexOf(':');
            // Requiring colonIdx > 0 also drops entries that have nothing before the colon.
            if (colonIdx > 0) {
                String k = entry.substring(0, colonIdx).trim().replace("\"", "").trim();
                String rawVal = entry.substring(colonIdx + 1).trim();
                if (!k.isEmpty()) {
                    try {
                        int v = Integer.parseInt(rawVal);
                        map.put(k, v);
                    } catch (NumberFormatException ignored) {
                        // Skip invalid integer entries
                    }
                }
            }
        }
        return map;
    }

    /**
     * These setters change memory only; saveConfig and applyStackSizes must be called for a change
     * to persist or reach items.
     */
    public int getGlobalMaxStack() { return globalMaxStack; }
    public void setGlobalMaxStack(int v) { globalMaxStack = clampStack(v); }

    public boolean isRequireOp() { return requireOp; }
    public void setRequireOp(boolean requireOp) { this.requireOp = requireOp; }

    /**
     * Returns a copy, so callers can iterate over it without holding the lock or altering the live
     * map.
     */
    public synchronized Map<String, Integer> getCategoryLimits() { return new LinkedHashMap<>(categoryLimits); }

    /**
     * When a key matches case-insensitively, that entry is updated under its stored spelling, so
     * Block and block never become two entries. Otherwise the trimmed name is added. Null or blank
     * names are ignored.
     */
    public synchronized void setCategoryLimit(String category, int value) {
        if (category == null || category.isBlank()) return;
        String trimmed = category.trim();
        int clamped = clampStack(value);
        String existingKey = findExistingKey(trimmed);
        if (existingKey != null) {
            categoryLimits.put(existingKey, clamped);
        } else {
            categoryLimits.put(trimmed, clamped);
        }
    }

    /**
     * Returns true only when a case-insensitive match existed and was removed.
     */
    public synchronized boolean removeCategoryLimit(String category) {
        if (category == null || category.isBlank()) return false;
        String existingKey = findExistingKey(category.trim());
        return existingKey != null && categoryLimits.remove(existingKey) != null;
    }

    /**
     * Locale.ROOT keeps case folding independent of the server's default locale, which matters for
     * letters like the Turkish dotted i.
     */
    private String findExistingKey(String category) {
        String lower = category.toLowerCase(Locale.ROOT);
        for (String k : categoryLimits.keySet()) {
            if (k.toLowerCase(Locale.ROOT).equals(lower)) return k;
        }
        return null;
    }

    /**
     * Both counts are 0 before the first run, and a run that fails leaves the previous values in
     * place.
     */
    public int getLastAppliedCount() { return lastAppliedCount; }
    public int getTotalStackableCount() { return totalStackableCount; }
}
