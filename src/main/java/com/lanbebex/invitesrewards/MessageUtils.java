package com.lanbebex.invitesrewards;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * Centralized utility for parsing MiniMessage strings into Adventure Components,
 * sending them to CommandSenders (players / console).
 * Also provides color stripping for plain-text output.
 */
public final class MessageUtils {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    // Regex to detect if a string contains legacy & color codes.
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
    // A tag opening that MiniMessage serialization escaped, such as \<player.
    private static final Pattern ESCAPED_TAG = Pattern.compile("\\\\<([a-z0-9_-]+)");

    private MessageUtils() {
    }

    /**
     * Parse a MiniMessage or legacy (&) string into a Component.
     * Strings containing legacy color codes are parsed with the legacy serializer.
     */
    public static Component parse(String input) {
        if (input == null || input.isEmpty()) return Component.empty();
        try {
            // A string mixing both formats is parsed as legacy only, so any MiniMessage tags in it
            // appear as literal text.
            if (LEGACY_PATTERN.matcher(input).find()) {
                return LEGACY.deserialize(input);
            }
            return MINI_MESSAGE.deserialize(input);
        } catch (Exception e) {
            // If parsing fails, the raw input is shown unformatted rather than throwing.
            return Component.text(input);
        }
    }

    /**
     * Parse with placeholder TagResolvers injected.
     * Legacy color codes are converted to MiniMessage format first.
     */
    public static Component parse(String input, TagResolver... placeholders) {
        if (input == null || input.isEmpty()) return Component.empty();
        try {
            // Legacy text is converted to MiniMessage and parsed again. Serializing escapes the
            // text's tags, so the placeholders' own tags are unescaped and still resolve.
            if (LEGACY_PATTERN.matcher(input).find()) {
                Component legacyComponent = LEGACY.deserialize(input);
                TagResolver resolver = TagResolver.resolver(placeholders);
                String mmString = ESCAPED_TAG.matcher(MINI_MESSAGE.serialize(legacyComponent)).replaceAll(m ->
                        resolver.has(m.group(1)) ? "<" + m.group(1) : Matcher.quoteReplacement(m.group()));
                return MINI_MESSAGE.deserialize(mmString, placeholders);
            }
            return MINI_MESSAGE.deserialize(input, placeholders);
        } catch (Exception e) {
            return Component.text(input);
        }
    }

    /**
     * Send a component string to a CommandSender (player or console).
     */
    public static void send(CommandSender sender, String input) {
        sender.sendMessage(parse(input));
    }

    /**
     * @see #send(CommandSender, String)
     */
    public static void send(CommandSender sender, String input, TagResolver... placeholders) {
        sender.sendMessage(parse(input, placeholders));
    }

    /**
     * Strip all color/formatting codes from a string and return plain text.
     *
     * Handles both legacy (&) and MiniMessage (<color>) tags.
     */
    public static String stripColor(String input) {
        // Null yields an empty string here, while parse yields an empty component.
        if (input == null) return "";
        try {
            // First, strip any legacy & codes
            String stripped = LEGACY_PATTERN.matcher(input).replaceAll("");
            // Parse as MiniMessage to get a Component, then serialize to plain text
            Component component = MINI_MESSAGE.deserialize(stripped);
            return PlainTextComponentSerializer.plainText().serialize(component);
        } catch (Exception e) {
            // Worst-case fallback: just strip legacy codes
            return LEGACY_PATTERN.matcher(input).replaceAll("");
        }
    }

    /**
     * Convenience method to create a TagResolver for a string placeholder.
     */
    public static TagResolver placeholder(String key, String value) {
        // Unparsed: the value is inserted as literal text, so tags inside values such as player
        // names are never interpreted.
        return Placeholder.unparsed(key, value);
    }

    /**
     * Convenience method to create a TagResolver for a component placeholder.
     */
    public static TagResolver placeholder(String key, Component value) {
        return Placeholder.component(key, value);
    }
}
