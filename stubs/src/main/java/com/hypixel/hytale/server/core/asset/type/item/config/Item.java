/*
 * Stand-in for the game server: an item type as loaded from the game's assets. Its maxStack field
 * is private and written by plugins through reflection; after such a change the plugin calls
 * invalidatePacketCache so that the copy sent to clients is rebuilt.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Item {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;
    private int maxStack;
    private final String[] categories;
    private final boolean consumable;
    private final boolean blockType;
    private int packetCacheInvalidations;

    public Item(String id, int maxStack, String[] categories, boolean consumable, boolean blockType) {
        this.id = id;
        this.maxStack = maxStack;
        this.categories = categories;
        this.consumable = consumable;
        this.blockType = blockType;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public String[] getCategories() {
        return categories;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public boolean hasBlockType() {
        return blockType;
    }

    public void invalidatePacketCache() {
        packetCacheInvalidations++;
    }

    public int getPacketCacheInvalidations() {
        return packetCacheInvalidations;
    }

    /** Every loaded item by id, in load order. */
    public static class AssetMap {
        private final Map<String, Item> items = new LinkedHashMap<>();

        public Map<String, Item> getAssetMap() {
            return items;
        }
    }
}
