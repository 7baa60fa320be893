/*
 * Stand-in for the game server: turns one value as the client sends it, as text, into its Java
 * type. A value that does not fit throws.
 */
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = text -> text;
    Codec<Double> DOUBLE = Double::valueOf;

    T decode(String text);
}
