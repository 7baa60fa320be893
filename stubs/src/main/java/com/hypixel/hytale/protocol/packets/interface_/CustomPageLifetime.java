/*
 * Stand-in for the game server: how a custom page may be closed by the player.
 */
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
