/*
 * Stand-in for the game server: a codec for the value stored under one key.
 */
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public T decode(String text) {
        return codec.decode(text);
    }
}
