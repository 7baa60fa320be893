/*
 * Stand-in for the game server: a chat message with its colour. toString gives the console form,
 * the colour's name in brackets before the text.
 */
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Message {
    private final String text;
    private Color color = Color.WHITE;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public Message color(Color color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return "[" + colorName() + "] " + text;
    }

    // The upper-case constant of java.awt.Color with this value, else its hex form.
    private String colorName() {
        for (Field field : Color.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().equals(field.getName().toUpperCase())
                        && color.equals(field.get(null))) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
                // public constants are always readable
            }
        }
        return String.format("#%06x", color.getRGB() & 0xffffff);
    }
}
