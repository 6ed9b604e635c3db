package dev.uaab.chatactivities.message;

import dev.uaab.chatactivities.util.Durations;
import dev.uaab.chatactivities.util.Placeholders;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads message entries into MiniMessage components and renders them with
 * contextual placeholders. Each message key may be a plain string (chat-only) or a
 * section with {@code chat}, {@code actionbar}, {@code title}/{@code subtitle},
 * {@code bossbar} and {@code sound} keys; {@link #send} delivers the chat, action
 * bar, title and sound targets at once.
 */
public final class MessageService {

    /** A boss bar specification: optional colour/overlay and how long to show it. */
    public record BossBarSpec(String text, BossBar.Color color, BossBar.Overlay overlay, Duration duration) {
    }

    /** A played sound: namespaced key, source channel, volume and pitch. */
    public record SoundSpec(Key key, Sound.Source source, float volume, float pitch) {
        public Sound toSound() {
            return Sound.sound(key, source, volume, pitch);
        }
    }

    /** A boss bar ready to show, plus how long to keep it on screen. */
    public record BossBarHandle(BossBar bar, Duration duration) {
    }

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Map<String, Message> messages;

    public MessageService(FileConfiguration file) {
        Map<String, Message> parsed = new LinkedHashMap<>();
        // Only top-level keys are read. Each one is a single message, whether it is a string or a
        // section.
        for (String key : file.getKeys(false)) {
            if (file.isConfigurationSection(key)) {
                parsed.put(key, readSection(file.getConfigurationSection(key)));
            } else {
                String raw = file.getString(key);
                if (raw != null) {
                    // A bare string is chat-only; boss bars need the section form.
                    parsed.put(key, new Message(raw, null, null, null, null, null, null));
                }
            }
        }
        // The map is immutable, so later lookups never change it. Map.copyOf does not keep the
        // file's key order.
        this.messages = Map.copyOf(parsed);
    }

    public boolean has(String key) {
        return messages.containsKey(key);
    }

    /** Renders a message's chat form, or the key itself if it defines none. */
    public Component render(String key, Map<String, Object> placeholders) {
        Message message = messages.get(key);
        // An unknown key or a chat-less entry renders as the key text itself, so a gap in the
        // config shows up in game instead of failing.
        if (message == null || message.chat() == null) {
            return Component.text(key);
        }
        return parse(message.chat(), placeholders);
    }

    /**
     * Renders a raw MiniMessage template. The template may use any placeholder
     * name, which is converted to a MiniMessage named-tag resolver.
     */
    public Component renderTemplate(String template, Map<String, Object> placeholders) {
        return parse(template, placeholders);
    }

    /** Renders only the chat form, or {@code null} if this key defines none. */
    public Component chatComponent(String key, Map<String, Object> placeholders) {
        Message message = messages.get(key);
        // Null means "no chat form". send relies on this to skip the chat line.
        if (message == null || message.chat() == null) {
            return null;
        }
        return parse(message.chat(), placeholders);
    }

    /** Delivers every configured target (chat / action bar / title / sound) to an audience. */
    public void send(Audience audience, String key, Map<String, Object> placeholders) {
        Component chat = chatComponent(key, placeholders);
        if (chat != null) {
            audience.sendMessage(chat);
        }
        sendExtras(audience, key, placeholders);
    }

    /** Like {@link #send} but without the chat component — plays action bar/title/sound. */
    public void sendExtras(Audience audience, String key, Map<String, Object> placeholders) {
        Message message = messages.get(key);
        if (message == null) {
            return;
        }
        if (message.actionBar() != null) {
            audience.sendActionBar(parse(message.actionBar(), placeholders));
        }
        // Either title or subtitle alone is enough to show a title; the missing half becomes an
        // empty component.
        if (message.title() != null || message.subtitle() != null) {
            audience.showTitle(Title.title(
                    message.title() != null ? parse(message.title(), placeholders) : Component.empty(),
                    message.subtitle() != null ? parse(message.subtitle(), placeholders) : Component.empty(),
                    message.times() != null ? message.times() : Title.DEFAULT_TIMES));
        }
        if (message.sound() != null) {
            audience.playSound(message.sound().toSound());
        }
    }

    /** Builds this message's boss bar handle, or {@code null} if it defines none. */
    public BossBarHandle bossBar(String key, Map<String, Object> placeholders) {
        Message message = messages.get(key);
        if (message == null || message.bossBar() == null) {
            return null;
        }
        BossBarSpec spec = message.bossBar();
        BossBar bar = BossBar.bossBar(parse(spec.text(), placeholders), 1f, spec.color(), spec.overlay());
        return new BossBarHandle(bar, spec.duration());
    }

    private Component parse(String template, Map<String, Object> placeholders) {
        // placeholders must be non-null. An empty map skips tag conversion and parses the template
        // as written.
        if (placeholders.isEmpty()) {
            return MINI_MESSAGE.deserialize(template);
        }
        // Bridge placeholders to MiniMessage tag syntax. Component values become
        // component placeholders so their formatting is preserved; everything else
        // is inserted as unparsed text.
        String tagged = Placeholders.toTags(template, placeholders.keySet());
        TagResolver[] resolvers = new TagResolver[placeholders.size()];
        int index = 0;
        for (Map.Entry<String, Object> entry : placeholders.entrySet()) {
            Object value = entry.getValue();
            // The array is sized to the map, and each entry fills exactly one slot.
            resolvers[index++] = value instanceof Component component
                    ? Placeholder.component(entry.getKey(), component)
                    : Placeholder.unparsed(entry.getKey(), String.valueOf(value));
        }
        return MINI_MESSAGE.deserialize(tagged, resolvers);
    }

    /** Plain text of a component. */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static Message readSection(ConfigurationSection section) {
        Title.Times times = null;
        // Each part of title-times falls back on its own: 500 ms fade-in, 3 s stay, 500 ms
        // fade-out.
        if (section.isConfigurationSection("title-times")) {
            ConfigurationSection t = section.getConfigurationSection("title-times");
            times = Title.Times.times(
                    parseDuration(t.getString("fade-in"), Duration.ofMillis(500)),
                    parseDuration(t.getString("stay"), Duration.ofSeconds(3)),
                    parseDuration(t.getString("fade-out"), Duration.ofMillis(500)));
        }
        return new Message(
                section.getString("chat"),
                section.getString("actionbar"),
                section.getString("title"),
                section.getString("subtitle"),
                times,
                readBossBar(section),
                readSound(section));
    }

    /** Reads the boss bar from either the shorthand string form or the detailed map form. */
    private static BossBarSpec readBossBar(ConfigurationSection section) {
        // The map form needs text. Without it there is no boss bar, even if a colour or duration
        // is set.
        if (section.isConfigurationSection("bossbar")) {
            ConfigurationSection bar = section.getConfigurationSection("bossbar");
            String text = bar.getString("text");
            if (text == null) {
                return null;
            }
            return new BossBarSpec(
                    text,
                    enumOr(BossBar.Color.class, bar.getString("color"), BossBar.Color.YELLOW),
                    enumOr(BossBar.Overlay.class, bar.getString("overlay"), BossBar.Overlay.PROGRESS),
                    parseDuration(bar.getString("duration"), Duration.ofSeconds(5)));
        }
        String text = section.getString("bossbar");
        if (text == null) {
            return null;
        }
        // The shorthand string always uses a yellow progress bar shown for 5 seconds.
        return new BossBarSpec(text, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS, Duration.ofSeconds(5));
    }

    /** Reads the sound from either the shorthand string form or the detailed map form. */
    private static SoundSpec readSound(ConfigurationSection section) {
        if (section.isConfigurationSection("sound")) {
            ConfigurationSection sound = section.getConfigurationSection("sound");
            String key = sound.getString("key");
            // A sound map without a key means no sound at all.
            if (key == null) {
                return null;
            }
            return new SoundSpec(
                    soundKey(key),
                    enumOr(Sound.Source.class, sound.getString("source"), Sound.Source.MASTER),
                    (float) sound.getDouble("volume", 1.0),
                    (float) sound.getDouble("pitch", 1.0));
        }
        String key = section.getString("sound");
        if (key == null) {
            return null;
        }
        return new SoundSpec(soundKey(key), Sound.Source.MASTER, 1.0f, 1.0f);
    }

    /** Normalises a legacy enum sound (e.g. {@code ENTITY_PLAYER_LEVELUP}) into a namespaced Key. */
    private static Key soundKey(String raw) {
        // Example: "ENTITY_PLAYER_LEVELUP" becomes "entity.player.levelup". A value that already
        // has a dot keeps its underscores, as in "block.note_block.pling". The server's sounds
        // tell which underscores are dots ("entity.experience_orb.pickup"); in a name they do not
        // know, every underscore becomes a dot.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (!value.contains(".") && value.contains("_")) {
            try {
                return org.bukkit.Sound.valueOf(value.toUpperCase(Locale.ROOT)).key();
            } catch (IllegalArgumentException ex) {
                value = value.replace('_', '.');
            }
        }
        return Key.key(value);
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Names are case-insensitive, so "blue" matches BLUE. Blank, null or unknown names
            // silently use the fallback.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private static Duration parseDuration(String raw, Duration fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Only IllegalArgumentException from Durations.parse falls back; any other exception
            // propagates.
            return Durations.parse(raw);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /** One message entry; any target may be {@code null} if not configured. */
    public record Message(String chat, String actionBar, String title, String subtitle,
                          Title.Times times, BossBarSpec bossBar, SoundSpec sound) {
    }
}
