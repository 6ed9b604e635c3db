/*
 * Reads config.yml, games.yml and messages.yml into immutable objects that the rest of the plugin
 * reads through the getters, and records readable problem strings instead of failing the load.
 * reload() parses config.yml first because the game parser uses its global matching settings as
 * the base for per-game overrides. A bad setting falls back to its default and records a problem.
 * A bad game is skipped whole. Each volatile field is swapped for a new object, so a reader sees
 * either the old value or the new value of each field.
 */
package dev.uaab.chatactivities.config;

import dev.uaab.chatactivities.game.Game;
import dev.uaab.chatactivities.game.generator.Generator;
import dev.uaab.chatactivities.game.generator.Generators;
import dev.uaab.chatactivities.match.AnswerMatcher;
import dev.uaab.chatactivities.match.MatchMode;
import dev.uaab.chatactivities.match.MatchSettings;
import dev.uaab.chatactivities.message.MessageService;
import dev.uaab.chatactivities.util.Durations;
import dev.uaab.chatactivities.util.Placeholders;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventPriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads, validates and exposes from 3 distinct config roots:
 * config.yml
 * games.yml
 * messages.yml
 */
public final class ConfigManager {

  /**
   * File names are resolved both against the plugin data folder and against the resources bundled
   * in the jar.
   */
  private static final String MESSAGES_FILE = "messages.yml";
  private static final String GAMES_FILE = "games.yml";

  private final JavaPlugin plugin;

  //replaced as a whole on every reload
  private volatile PluginConfig config;
  /**
   * Starts as an empty map so games() never returns null before the first reload; config and
   * messages stay null until then.
   */
  private volatile Map<String, Game> games = Map.of();
  private volatile MessageService messages;

  //problems found in the configs during the last load
  private volatile List<String> problems = List.of();

  public ConfigManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public PluginConfig config() {
    return config;
  }

  public Map<String, Game> games() {
    return games;
  }

  public MessageService messages() {
    return messages;
  }

  public List<String> problems() {
    return problems;
  }

  //(re)load everything; Safe to call to reload
  public void reload() {
    // Every reader appends to this one list. It is published only at the end, as an unmodifiable
    // copy, so problems() never exposes a list that is still being filled.
    List<String> collected = new ArrayList<>();

    // saveDefaultConfig only writes the bundled config.yml when the file is missing. reloadConfig
    // then rereads it from disk, so manual edits take effect.
    plugin.saveDefaultConfig();
    plugin.reloadConfig();

    // Must run before readGames, which takes config.matching() as the fallback for each game's
    // match block.
    config = readConfig(plugin.getConfig(), collected);

    // Problems in messages.yml are not added to the collected list.
    messages = new MessageService(load(MESSAGES_FILE));

    games = readGames(load(GAMES_FILE), config.matching(), collected);

    //drop cached matcher state so edited answers take effect
    AnswerMatcher.clearCache();

    problems = List.copyOf(collected);
  }

  /**
   * Loads {@code name} from the data folder (copying the bundled default on first run) with the
   * bundled jar version set as defaults so keys added in updates always exist.
   */
  private FileConfiguration load(String name) {
    // Files are read from the data folder. When one is missing, the bundled copy is written there
    // first, without overwriting an existing file.
    File file = new File(plugin.getDataFolder(), name);
    if (!file.exists()) {
      plugin.saveResource(name, false);
    }

    YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);

    // getResource returns null when the jar has no such resource; the file is then used with no
    // defaults.
    InputStream bundled = plugin.getResource(name);
    if (bundled != null) {
      // try-with-resources closes the reader and the underlying bundled stream.
      try (Reader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
        disk.setDefaults(YamlConfiguration.loadConfiguration(reader));
      } catch (Exception ex) {
        // A failure here is only logged and is not added to problems(); the on-disk values are
        // still returned.
        plugin.getLogger().warning("Could not read bundled " + name + ": " + ex.getMessage());
      }
    }
    return disk;
  }

  /**
   * Numeric settings are clamped rather than rejected. For example, min-players -3 becomes 0 and
   * hints.min-answer-length 0 becomes 1. Only durations and enum names produce problem entries.
   */
  private PluginConfig readConfig(FileConfiguration yml, List<String> problems) {
    PluginConfig.Timing timing = new PluginConfig.Timing(
        yml.getBoolean("timing.enabled", true),
        duration(yml, "timing.interval", Duration.ofMinutes(5), problems),
        duration(yml, "timing.variance", Duration.ofMinutes(1), problems),
        duration(yml, "timing.timeout", Duration.ofSeconds(45), problems),
        Math.max(0, yml.getInt("timing.min-players", 2))
    );

    PluginConfig.Selection selection = new PluginConfig.Selection(
        enumValue(PluginConfig.Selection.Mode.class,
            yml.getString("selection.mode"), PluginConfig.Selection.Mode.WEIGHTED,
            "selection.mode", problems),
        Math.max(0, yml.getInt("selection.avoid-repeat", 3))
    );

    MatchSettings matching = new MatchSettings(
        enumValue(MatchMode.class,
            yml.getString("matching.mode"), MatchMode.EXACT,
            "matching.mode", problems),
        Math.max(0, yml.getInt("matching.fuzzy-tolerance", 1)),
        yml.getBoolean("matching.trim", true),
        yml.getBoolean("matching.strip-colors", true)
    );

    PluginConfig.Hints hints = new PluginConfig.Hints(
        yml.getBoolean("hints.enabled", true),
        duration(yml, "hints.interval", Duration.ofSeconds(15), problems),
        Math.max(0, yml.getInt("hints.max", 2)),
        Math.max(1, yml.getInt("hints.min-answer-length", 4))
    );

    PluginConfig.Chat chat = new PluginConfig.Chat(
        yml.getBoolean("chat.cancel-winning-message", true),
        enumValue(EventPriority.class,
            yml.getString("chat.priority"), EventPriority.LOWEST,
            "chat.priority", problems)
    );

    PluginConfig.Rewards rewards = new PluginConfig.Rewards(
        yml.getStringList("rewards.default-commands"),
        yml.getStringList("rewards.always-commands")
    );

    PluginConfig.Storage storage = new PluginConfig.Storage(
        yml.getString("storage.type", "sqlite").trim().toLowerCase(Locale.ROOT)
    );

    PluginConfig.Placeholders placeholders = new PluginConfig.Placeholders(
        duration(yml, "placeholders.refresh", Duration.ofSeconds(60), problems),
        Math.max(1, yml.getInt("placeholders.top-size", 10))
    );

    return new PluginConfig(timing, selection, matching, hints, chat, rewards, storage, placeholders);
  }

  /**
   * A missing key returns the fallback silently. A value that Durations.parse rejects records, for
   * example, "config.yml: timing.interval - <reason> (using 300s)" and also returns the fallback.
   */
  private Duration duration(ConfigurationSection yml, String path, Duration fallback, List<String> problems) {
    String raw = yml.getString(path);
    if (raw == null) {
      return fallback;
    }
    try {
      return Durations.parse(raw);
    } catch (IllegalArgumentException ex) {
      problems.add("config.yml: " + path + " - " + ex.getMessage() + " (using " + fallback.toSeconds() + "s)");
      return fallback;
    }
  }

  /**
   * The raw value is trimmed, uppercased and has its dashes turned into underscores before lookup,
   * so "weighted" resolves to WEIGHTED. Null or blank input returns the fallback without recording
   * a problem.
   */
  private <E extends Enum<E>> E enumValue(Class<E> type, String raw, E fallback, String path, List<String> problems) {
    if (raw == null || raw.isBlank()) {
      return fallback;
    }
    try {
      return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    } catch (IllegalArgumentException ex) {
      problems.add("config.yml: " + path + " - unknown value '" + raw + "' (using " + fallback + ")");
      return fallback;
    }
  }

  /**
   * Returns an empty map, plus a problem entry, when the section is absent. Map.copyOf does not
   * keep the LinkedHashMap's insertion order, so iteration order of the result is unspecified.
   */
  private Map<String, Game> readGames(FileConfiguration yml, MatchSettings globalMatch, List<String> problems) {
    ConfigurationSection section = yml.getConfigurationSection("games");
    if (section == null) {
      problems.add("games.yml: no 'games' section found - no games are loaded");
      return Map.of();
    }

    Map<String, Game> loaded = new LinkedHashMap<>();
    // Only direct children of 'games' are game ids; nested keys belong to each game's own block.
    for (String id : section.getKeys(false)) {
      ConfigurationSection gameSection = section.getConfigurationSection(id);
      // A scalar entry such as a plain string under a game id has no settings block and is
      // skipped.
      if (gameSection == null) {
        problems.add("games.yml: game '" + id + "' skipped - expected a block of settings");
        continue;
      }
      // Any IllegalArgumentException from parseGame skips only that game; the others still load.
      try {
        loaded.put(id, parseGame(id, gameSection, globalMatch, problems));
      } catch (IllegalArgumentException ex) {
        problems.add("games.yml: game '" + id + "' skipped - " + ex.getMessage());
      }
    }

    if (loaded.isEmpty()) {
      problems.add("games.yml: no valid games loaded - nothing will be broadcast");
    }
    return Map.copyOf(loaded);
  }

  /**
   * A game must have a non-blank question and exactly one answer source: either a generator 'type'
   * or a static 'answers' list. Each violation throws IllegalArgumentException, which readGames
   * turns into a skipped game.
   */
  private Game parseGame(String id, ConfigurationSection sec, MatchSettings globalMatch, List<String> problems) {
    String question = sec.getString("question");
    if (question == null || question.isBlank()) {
      throw new IllegalArgumentException("missing 'question'");
    }

    String type = sec.getString("type");
    Generator generator = null;
    List<String> answers = List.of();

    if (type != null && !type.isBlank()) {
      if (sec.isSet("answers")) {
        throw new IllegalArgumentException("has both 'type' and 'answers' - a generated game derives its own answers");
      }
      // The type is trimmed and lowercased before lookup. Placeholder names are checked only for
      // generated games, against the set this generator reports.
      generator = Generators.create(type.trim().toLowerCase(Locale.ROOT), sec);
      warnUnknownPlaceholders(id, question, generator.placeholders(), problems);
    } else {
      // Null and blank entries are dropped, so ["", "paris"] keeps just "paris". A list that is
      // only blanks counts as empty.
      List<String> listed = sec.getStringList("answers").stream()
          .filter(answer -> answer != null && !answer.isBlank())
          .toList();
      if (listed.isEmpty()) {
        throw new IllegalArgumentException("needs a non-empty 'answers' list, or a 'type' to generate them");
      }
      answers = listed;
    }

    // Null means no override, and Game.matchOr falls back to the global settings at round start.
    MatchSettings match = null;
    if (sec.isConfigurationSection("match")) {
      match = readMatch(sec.getConfigurationSection("match"), globalMatch);
    }

    // The regex check uses the effective mode, meaning the override if present and otherwise the
    // global one. Generated games have no static answers, so they are not checked here.
    if (!answers.isEmpty()) {
      validateRegex(answers, match != null ? match : globalMatch);
    }

    Duration timeout = null;
    // Left null when unset so Game.timeoutOr uses the global timeout. A value Durations.parse
    // rejects throws and skips the game.
    if (sec.isSet("timeout")) {
      timeout = Durations.parse(sec.getString("timeout"));
    }

    // A weight of at least 1 keeps the weighted selection total positive.
    int weight = sec.getInt("weight", 1);
    if (weight < 1) {
      throw new IllegalArgumentException("'weight' must be at least 1, got " + weight);
    }

    // The 'commands' shortcut is stored as the rewards for finishing place 1. With no commands the
    // map stays empty, and the config-wide default commands apply instead.
    Map<Integer, List<String>> rewards = Map.of();
    List<String> wins = sec.getStringList("commands");
    if (!wins.isEmpty()) {
      rewards = Map.of(Game.WINNING_PLACE, List.copyOf(wins));
    }

    // hints stays null unless the key is set, so Game.hintsOr can fall back to the global switch.
    // notification defaults to the game id.
    return new Game(id, question, answers, generator, sec.getString("notification", id), weight,
        timeout, match, sec.isSet("hints") ? sec.getBoolean("hints") : null, rewards);
  }

  /**
   * Each key missing from the match block inherits the global value. The mode must be an exact
   * constant name after trim and uppercasing. An unknown mode rejects the whole game, rather than
   * falling back as enumValue does for config.yml.
   */
  private MatchSettings readMatch(ConfigurationSection sec, MatchSettings fallback) {
    MatchMode mode = fallback.mode();
    String raw = sec.getString("mode");
    if (raw != null && !raw.isBlank()) {
      try {
        mode = MatchMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException ex) {
        throw new IllegalArgumentException("unknown match mode '" + raw + "'");
      }
    }
    return new MatchSettings(
        mode,
        sec.getInt("fuzzy-tolerance", fallback.fuzzyTolerance()),
        sec.getBoolean("trim", fallback.trim()),
        sec.getBoolean("strip-colors", fallback.stripColors())
    );
  }

  /**
   * Only REGEX mode is checked. Compiling every answer at load means a malformed pattern skips the
   * game instead of failing during a round.
   */
  private void validateRegex(List<String> answers, MatchSettings settings) {
    if (settings.mode() != MatchMode.REGEX) {
      return;
    }
    for (String answer : answers) {
      try {
        Pattern.compile(answer);
      } catch (PatternSyntaxException ex) {
        throw new IllegalArgumentException("answer '" + answer + "' is not valid regex: " + ex.getDescription());
      }
    }
  }

  /**
   * Only warns: the game still loads, and each unsupported name adds one problem entry listing the
   * names this generator provides.
   */
  private void warnUnknownPlaceholders(String id, String question, Set<String> supported, List<String> problems) {
    for (String used : Placeholders.namesIn(question)) {
      if (!supported.contains(used)) {
        problems.add("games.yml: game '" + id + "' question uses {" + used
            + "} which this type does not provide (available: " + String.join(", ", supported) + ")");
      }
    }
  }
}
