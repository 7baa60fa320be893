/*
 * Stand-in for the game server: context passed along while decoding; nothing here reads it.
 */
package com.hypixel.hytale.codec;

public class ExtraInfo {
}
