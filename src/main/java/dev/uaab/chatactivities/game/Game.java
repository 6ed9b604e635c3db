package dev.uaab.chatactivities.game;

import dev.uaab.chatactivities.game.generator.Generator;
import dev.uaab.chatactivities.match.MatchSettings;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * A game definition loaded from games.yml. Static games carry a fixed answer list; generated games
 * carry a {@link Generator} whose answer is derived per round. Either way,
 * {@link #question()} is the static question template and is only rendered when a round
 * actually starts.
 *
 * @param id             the game's key in games.yml
 * @param question       the question line, possibly containing placeholders
 * @param answers        accepted answers; empty when {@link #generator()} is set
 * @param generator      per-round answer generator, or null for a static game
 * @param notification   the name shown in broadcasts
 * @param weight         relative selection weight; higher appears more often
 * @param timeout        per-game timeout override, or null to use the global one
 * @param match          per-game matching override, or null to use the global one
 * @param hints          per-game hint switch override, or null to use the global one
 * @param rewards        reward commands keyed by finishing place
 */
public record Game(
    String id,
    String question,
    List<String> answers,
    Generator generator,
    String notification,
    int weight,
    Duration timeout,
    MatchSettings match,
    Boolean hints,
    Map<Integer, List<String>> rewards
) {

  /** The finishing place that fires the commands under the {@code commands} shortcut. */
  public static final int WINNING_PLACE = 1;

  /**
   * List.copyOf and Map.copyOf reject null, so both arguments and their elements must be non-null.
   * The copies keep the record immutable even if the caller later changes its collections.
   */
  public Game {
    answers = List.copyOf(answers);
    rewards = Map.copyOf(rewards);
  }

  /** @return true if the answer is derived per round rather than fixed */
  public boolean generated() {
    // For generated games, a round's answers come from the generator each time, never from
    // answers().
    return generator != null;
  }

  /** @return this game's timeout, falling back to the global timeout */
  public Duration timeoutOr(Duration fallback) {
    return timeout != null ? timeout : fallback;
  }

  /** @return this game's match settings, falling back to the global settings */
  public MatchSettings matchOr(MatchSettings fallback) {
    return match != null ? match : fallback;
  }

  /** @return whether hints are shown for this game, falling back to the global switch */
  public boolean hintsOr(boolean fallback) {
    // The Boolean is only unboxed when it is set, so an unset override never fails.
    return hints != null ? hints : fallback;
  }

  /** @return the reward commands for a finishing place, empty if none */
  public List<String> commandsForPlace(int place) {
    // Only WINNING_PLACE is filled from games.yml; any other place yields an empty list.
    return rewards.getOrDefault(place, List.of());
  }
}
