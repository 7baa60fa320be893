/*
 * Stand-in for the game server: the player component of a player entity, which owns the page
 * manager that shows custom pages.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();

    private final PageManager pageManager;

    public Player(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }
}
