/*
 * Stand-in for the game server: a custom page that a player's page manager shows. The page builds
 * its layout, values and event bindings; each event the client sends back is decoded through the
 * page's codec and handed to handleDataEvent.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> eventDataCodec;
    // Set by the page manager that shows this page.
    PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                               Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** Asked for by the server when the page must be redrawn. */
    protected void rebuild() {
    }

    protected void sendUpdate(UICommandBuilder commands, boolean clear) {
        if (manager != null) {
            manager.update(this, commands);
        }
    }

    protected void close() {
        if (manager != null) {
            manager.close(this);
        }
    }

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> values) {
        T data;
        try {
            data = eventDataCodec.decode(values);
        } catch (RuntimeException e) {
            manager.client().error("event dropped, its data do not decode: " + e.getMessage());
            return;
        }
        handleDataEvent(ref, store, data);
    }
}
