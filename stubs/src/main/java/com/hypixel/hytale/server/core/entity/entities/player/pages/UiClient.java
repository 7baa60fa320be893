/*
 * Stand-in for the game server: the player's game client as far as custom pages go, printing to
 * the console. It loads a page's layout from the plugin's assets, keeps each element's values as
 * the page sets them, and turns a click or typing on an element into the data of its binding.
 * Every selector must name an element of the layout, else an error line is printed.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiClient {
    private static final Pattern ELEMENT_ID = Pattern.compile("#(\\w+)");
    private static final Pattern VALUE_REFERENCE = Pattern.compile("#\\w+\\.Value");

    private final PrintStream out;
    private ClassLoader assets;
    private final Set<String> elements = new HashSet<>();
    // Keyed by selector, "#Id.Property".
    private final Map<String, String> values = new HashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();

    public UiClient(PrintStream out) {
        this.out = out;
    }

    void show(ClassLoader assets, UICommandBuilder commands, UIEventBuilder events) {
        this.assets = assets;
        elements.clear();
        values.clear();
        bindings.clear();
        apply(commands);
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            if (exists(binding.selector())) {
                bindings.add(binding);
            }
        }
    }

    void apply(UICommandBuilder commands) {
        for (UICommandBuilder.Command command : commands.getCommands()) {
            if (command.append()) {
                load(command.target());
            } else if (exists(command.target())) {
                values.put(command.target(), command.value());
                out.println("  " + command.target() + " = " + command.value());
            }
        }
    }

    boolean setValue(String selector, String text) {
        if (!exists(selector)) {
            return false;
        }
        values.put(selector + ".Value", text);
        return true;
    }

    /** The data of the element's binding for this event, with value references resolved; null if unbound. */
    Map<String, String> eventValues(String selector, CustomUIEventBindingType type) {
        for (UIEventBuilder.Binding binding : bindings) {
            if (binding.selector().equals(selector) && binding.type() == type) {
                Map<String, String> resolved = new LinkedHashMap<>();
                binding.data().getValues().forEach((key, value) -> resolved.put(key,
                        VALUE_REFERENCE.matcher(value).matches() ? values.getOrDefault(value, "") : value));
                return resolved;
            }
        }
        error("no " + type + " binding on " + selector);
        return null;
    }

    void print(String line) {
        out.println(line);
    }

    void error(String message) {
        out.println("UI error: " + message);
    }

    // Collects every #Id that the layout declares.
    private void load(String path) {
        String resource = "Common/UI/Custom/" + path;
        try (InputStream in = assets.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("UI layout not found in the plugin's assets: " + resource);
            }
            Matcher matcher = ELEMENT_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                elements.add(matcher.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean exists(String selector) {
        if (selector.startsWith("#") && elements.contains(selector.substring(1).split("\\.")[0])) {
            return true;
        }
        error("no element " + selector + " in the layout");
        return false;
    }
}
