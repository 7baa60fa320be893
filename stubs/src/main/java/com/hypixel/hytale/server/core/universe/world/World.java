/*
 * Stand-in for the game server: the world a player is in. The plugin only receives it.
 */
package com.hypixel.hytale.server.core.universe.world;

public class World {
}
