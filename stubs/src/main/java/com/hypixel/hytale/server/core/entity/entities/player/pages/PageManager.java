/*
 * Stand-in for the game server: the custom page a player has open. Opening builds the page and
 * shows it on the player's client; clicks, typing, Esc and rebuilds from the console reach the
 * open page through here.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public class PageManager {
    private final UiClient client;
    private InteractiveCustomUIPage<?> page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    public PageManager(UiClient client) {
        this.client = client;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        client.show(page.getClass().getClassLoader(), commands, events);
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
    }

    public void click(String selector) {
        fire(selector, CustomUIEventBindingType.Activating);
    }

    public void type(String selector, String text) {
        if (isOpen() && client.setValue(selector, text)) {
            fire(selector, CustomUIEventBindingType.ValueChanged);
        }
    }

    /** The player pressed Esc. */
    public void dismiss() {
        if (isOpen()) {
            close(page);
        }
    }

    public void rebuild() {
        if (isOpen()) {
            page.rebuild();
        }
    }

    UiClient client() {
        return client;
    }

    void update(InteractiveCustomUIPage<?> from, UICommandBuilder commands) {
        if (from == page) {
            client.apply(commands);
        }
    }

    void close(InteractiveCustomUIPage<?> from) {
        if (from != page) {
            return;
        }
        page = null;
        client.print("Page closed.");
        from.onDismiss(ref, store);
    }

    private void fire(String selector, CustomUIEventBindingType type) {
        if (!isOpen()) {
            return;
        }
        Map<String, String> values = client.eventValues(selector, type);
        if (values != null) {
            page.receive(ref, store, values);
        }
    }

    private boolean isOpen() {
        if (page == null) {
            client.error("no page is open");
        }
        return page != null;
    }
}
