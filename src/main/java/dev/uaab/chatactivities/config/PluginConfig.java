package dev.uaab.chatactivities.config;

import dev.uaab.chatactivities.match.MatchSettings;

import java.time.Duration;
import java.util.List;

import org.bukkit.event.EventPriority;

/**
 * Immutable view of config.yml. Built on each load and published to consumers.
 *
 * @param timing       how often activities run
 * @param selection    how the next activity is chosen
 * @param matching     the global answer-matching behaviour
 * @param hints        the hint ticker settings
 * @param chat         chat interception behaviour
 * @param rewards      default reward commands
 * @param storage      stats backend
 * @param placeholders placeholder settings
 */
public record PluginConfig(
    Timing timing,
    Selection selection,
    MatchSettings matching,
    Hints hints,
    Chat chat,
    Rewards rewards,
    Storage storage,
    Placeholders placeholders
) {

  /** Scheduling of automatic activities. */
  public record Timing(boolean enabled, Duration interval, Duration variance, Duration timeout, int minPlayers) {
  }

  /** How the next game is chosen. */
  public record Selection(Mode mode, int avoidRepeat) {

    /**
     * Read from selection.mode case-insensitively, with hyphens read as underscores. Blank or
     * unknown values fall back to WEIGHTED. WEIGHTED relies on every game weight being at least 1,
     * which loading games.yml enforces.
     */
    public enum Mode {
      /** Pick uniformly at random. */
      RANDOM,
      /** Pick proportionally to each game's weight. */
      WEIGHTED
    }
  }

  /** The hint ticker. */
  public record Hints(boolean enabled, Duration interval, int max, int minAnswerLength) {
  }

  /** Chat interception behaviour. */
  public record Chat(boolean cancelWinningMessage, EventPriority priority) {
  }

  /** Default reward commands. */
  public record Rewards(List<String> defaultCommands, List<String> alwaysCommands) {
  }

  /** Stats backend configuration. */
  public record Storage(String type) {
  }

  /** Placeholder settings. */
  public record Placeholders(Duration refresh, int topSize) {
  }
}
