/*
 * Stand-in for the game server: the client events a page element can be bound to. Activating is
 * a click; ValueChanged fires when the player edits an input.
 */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
