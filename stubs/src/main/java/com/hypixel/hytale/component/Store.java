/*
 * Stand-in for the game server: holds the components of each entity, looked up by entity and
 * component type.
 */
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public class Store<ECS> {
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> components = new HashMap<>();

    public <C> void putComponent(Ref<ECS> ref, ComponentType<ECS, C> type, C component) {
        components.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<ECS> ref, ComponentType<ECS, C> type) {
        return (C) components.getOrDefault(ref, Map.of()).get(type);
    }
}
