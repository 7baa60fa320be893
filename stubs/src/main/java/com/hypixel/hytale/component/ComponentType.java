/*
 * Stand-in for the game server: the key under which a Store keeps one kind of component.
 */
package com.hypixel.hytale.component;

public class ComponentType<ECS, C> {
}
