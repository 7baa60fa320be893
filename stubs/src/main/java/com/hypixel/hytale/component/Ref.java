/*
 * Stand-in for the game server: a handle to one entity in a Store.
 */
package com.hypixel.hytale.component;

public class Ref<ECS> {
}
