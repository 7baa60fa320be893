/*
 * Stand-in for the game server: the kind of store that holds entities such as players.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

public class EntityStore {
}
