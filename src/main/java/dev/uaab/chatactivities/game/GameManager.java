/*
 * Runs the automatic round loop. start() queues a delayed tick, and tick() picks a game through
 * select() and starts it with startGame(). startGame publishes activeRound and schedules the
 * round's timeout and hint tasks. A round ends through completeWin, handleTimeout or stopActive;
 * each of them calls clearActive and then usually scheduleNext to queue the following tick.
 * handleAnswer hands a win to a main-thread task, and the round's claim() guards the win and
 * timeout paths against each other. Recently chosen game ids are kept to steer selection away from
 * repeats.
 */
package dev.uaab.chatactivities.game;

import dev.uaab.chatactivities.api.event.ChatActivityBroadcastEvent;
import dev.uaab.chatactivities.api.event.ChatActivityEndEvent;
import dev.uaab.chatactivities.api.event.ChatActivityStartEvent;
import dev.uaab.chatactivities.api.event.ChatActivityWinEvent;
import dev.uaab.chatactivities.broadcast.BroadcastService;
import dev.uaab.chatactivities.config.ConfigManager;
import dev.uaab.chatactivities.config.PluginConfig;
import dev.uaab.chatactivities.game.generator.GeneratedContent;
import dev.uaab.chatactivities.match.AnswerMatcher;
import dev.uaab.chatactivities.message.MessageService;
import dev.uaab.chatactivities.reward.RewardExecutor;
import dev.uaab.chatactivities.stats.StatsCache;
import dev.uaab.chatactivities.util.Durations;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The single owner of "what is running right now": the active round and the automatic
 * scheduling of the next one.
 */
public final class GameManager {

  private final JavaPlugin plugin;
  private final ConfigManager configs;
  private final BroadcastService broadcasts;
  private final RewardExecutor rewards;
  private final StatsCache stats;

  /**
   * Shared by delay jitter, game selection and the per-round generators.
   */
  private final Random random = new Random();
  /**
   * Ids of recently chosen games, newest first, capped at selection.avoid-repeat.
   */
  private final Deque<String> recent = new ArrayDeque<>();

  /**
   * Volatile because handleAnswer reads it before handing its work to the main-thread scheduler.
   */
  private volatile GameRound activeRound;
  private BukkitTask nextTask;
  private BukkitTask timeoutTask;
  private BukkitTask hintTask;
  /**
   * Cleared by shutdown so that a tick or reschedule already queued does nothing afterwards.
   */
  private boolean running;

  public GameManager(JavaPlugin plugin, ConfigManager configs, BroadcastService broadcasts,
                     RewardExecutor rewards, StatsCache stats) {
    this.plugin = plugin;
    this.configs = configs;
    this.broadcasts = broadcasts;
    this.rewards = rewards;
    this.stats = stats;
  }

  /** @return the running round, or null if nothing is active */
  public GameRound activeRound() {
    return activeRound;
  }

  /** Begins the automatic scheduler. */
  public void start() {
    // Must be set before scheduleNext, which returns early while running is false.
    running = true;
    scheduleNext();
  }

  /** Stops scheduling and ends any running round. */
  public void shutdown() {
    // Running is cleared first so that neither the stopped round nor a queued tick can reschedule.
    // stopActive is told not to reschedule either.
    running = false;
    cancel(nextTask);
    nextTask = null;
    stopActive(ChatActivityEndEvent.Reason.STOPPED, false);
  }

  //================================================================================================
  // Scheduling
  //================================================================================================

  /**
   * Cancels any queued tick and queues the next one, unless scheduling is stopped or timing is disabled.
   */
  private void scheduleNext() {
    // Cancelling first keeps at most one tick queued, whichever path calls this.
    cancel(nextTask);
    nextTask = null;

    PluginConfig.Timing timing = configs.config().timing();
    // With timing disabled, no tick is queued, but startGame can still be called directly.
    if (!running || !timing.enabled()) {
      return;
    }

    nextTask = Bukkit.getScheduler().runTaskLater(plugin, this::tick, Durations.toTicks(nextDelay(timing)));
  }

  private Duration nextDelay(PluginConfig.Timing timing) {
    long intervalMs = timing.interval().toMillis();
    long varianceMs = timing.variance().toMillis();

    // nextLong's bound is exclusive, so the +1 makes the jitter range symmetric and inclusive.
    // With a 300000 ms interval and a 60000 ms variance, the delay falls between 240000 and 360000
    // ms. The result is never below 1000 ms, even with a zero interval.
    long jitter = varianceMs > 0 ? random.nextLong(-varianceMs, varianceMs + 1) : 0;
    return Duration.ofMillis(Math.max(1000, intervalMs + jitter));
  }

  private void tick() {
    if (!running) {
      return;
    }
    //a round is already running; try again after the next interval
    if (activeRound != null) {
      scheduleNext();
      return;
    }
    // With min-players 2 and one player online, no round starts and the check repeats after a new
    // delay.
    if (Bukkit.getOnlinePlayers().size() < configs.config().timing().minPlayers()) {
      scheduleNext();
      return;
    }
    // On success nothing is scheduled here; the next tick is queued when the round ends.
    if (!startRandom()) {
      scheduleNext();
    }
  }

  //=================================================================================================
  // Starting games
  //=================================================================================================

  /**
   * Picks a game per the configured selection mode and starts it.
   *
   * @return true if a round actually began (false if one was already running, or nothing is loaded)
   */
  public boolean startRandom() {
    // An empty game pool gives an empty Optional and therefore false.
    return select().map(this::startGame).orElse(false);
  }

  /**
   * Starts a specific game.
   *
   * @return true if the round began
   */
  public boolean startGame(Game game) {
    // Only one round runs at a time; a second start is refused rather than queued.
    if (activeRound != null) {
      return false;
    }

    ChatActivityStartEvent startEvent = new ChatActivityStartEvent(game);
    // callEvent returns false when a listener cancels the start, and then nothing about the round
    // is created.
    if (!startEvent.callEvent()) {
      return false;
    }

    Map<String, Object> questionPlaceholders = new HashMap<>();
    List<String> answers;
    // Generated games produce fresh answers and question placeholders each round. Static games
    // render the question with an empty placeholder map.
    if (game.generated()) {
      GeneratedContent content = game.generator().generate(random);
      questionPlaceholders.putAll(content.placeholders());
      answers = content.answers();
    } else {
      answers = game.answers();
    }

    PluginConfig config = configs.config();
    MessageService messages = configs.messages();

    Component question = messages.renderTemplate(game.question(), questionPlaceholders);
    // The effective match settings and hint switch are resolved once here, so a reload during the
    // round does not change how it is judged.
    GameRound round = new GameRound(game, question, answers, game.matchOr(config.matching()), game.hintsOr(config.hints().enabled()));
    // Published before the question is broadcast, so answers sent right after it appears can
    // already match.
    activeRound = round;

    Duration timeout = game.timeoutOr(config.timing().timeout());

    // The timeout is shown in whole seconds; a 45 second timeout renders as "45s".
    Map<String, Object> enterPlaceholders = Map.of(
        "question", question,
        "game", game.id(),
        "notification", game.notification(),
        "timeout", timeout.toSeconds() + "s"
    );
    Component line = messages.chatComponent("game-start", enterPlaceholders);
    // When chatComponent returns null, nothing is broadcast or logged, yet the round still runs,
    // gives hints and times out.
    if (line != null) {
      Set<Audience> delivered = broadcasts.broadcast(game.id(), game.notification(), ChatActivityBroadcastEvent.Type.QUESTION, line);
      showExtras(delivered, messages, "game-start", enterPlaceholders);
      broadcasts.logToConsole(line);
    }

    scheduleHints(round);

    // The task captures this round so handleTimeout can tell whether it has gone stale.
    timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> handleTimeout(round),
        Durations.toTicks(timeout));
    return true;
  }

  private void scheduleHints(GameRound round) {
    PluginConfig.Hints hintSettings = configs.config().hints();
    // Hints need the round's switch (the game override or the global one), the global switch and a
    // positive max. A game override of true therefore cannot turn hints on while the global switch
    // is off.
    if (!round.hintsEnabled() || !hintSettings.enabled() || hintSettings.max() <= 0) {
      return;
    }
    //answers shorter than the minimum length get no hints
    if (round.primaryAnswer().length() < hintSettings.minAnswerLength()) {
      return;
    }

    // The same tick count is the initial delay and the period, so the first hint appears one
    // interval after the round starts.
    long intervalTicks = Durations.toTicks(hintSettings.interval());
    hintTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
      //stop once the round has ended or all hints were shown
      if (activeRound != round || round.isClaimed() || round.hintsShown() >= hintSettings.max()) {
        cancel(hintTask);
        hintTask = null;
        return;
      }
      Map<String, Object> placeholders = Map.of(
          "hint", round.nextHint(hintSettings.max()),
          "game", round.game().id()
      );
      MessageService messages = configs.messages();
      Component line = messages.chatComponent("hint", placeholders);
      if (line != null) {
          Set<Audience> delivered = broadcasts.broadcast(round.game().id(), round.game().notification(), ChatActivityBroadcastEvent.Type.HINT, line);
          showExtras(delivered, messages, "hint", placeholders);
      }
    }, intervalTicks, intervalTicks);
  }

  //===========================================================================================================
  // Handling results and stores them
  //===========================================================================================================

  /**
   * Attempts to claim the active round for a player's chat line.
   *
   * @return true if the message was the winning answer
   */
  public boolean handleAnswer(Player player, String text) {
    // Read once into a local, so every later check in this method refers to the same round even if
    // activeRound changes meanwhile.
    GameRound round = activeRound;
    if (round == null || round.isClaimed()) {
      return false;
    }
    // Matching runs before claiming, so a wrong answer never consumes the round.
    if (!AnswerMatcher.matches(text, round.answers(), round.match())) {
      return false;
    }
    // A false claim means the timeout or another player got there first.
    if (!round.claim()) {
      return false;
    }

    //capture the elapsed time now, before handing off to the main thread
    long millis = round.elapsedMillis();
    // The player's raw chat text is passed on as the matched answer for the win event and rewards.
    Bukkit.getScheduler().runTask(plugin, () -> completeWin(round, player, text, millis));
    return true;
  }

  private void completeWin(GameRound round, Player player, String matchedAnswer, long millis) {
    // The round may have been ended by stopActive, which ignores claim state, before this task
    // ran.
    if (activeRound != round) {
      return;
    }
    // Cleared before events and rewards run, which stops the timeout and hint tasks and lets a new
    // round start.
    clearActive();

    Game game = round.game();

    ChatActivityWinEvent winEvent = new ChatActivityWinEvent(game, player, matchedAnswer, millis);
    // A cancelled win still ends the round with reason WON and queues the next tick. It skips the
    // announcement, the rewards and the stats.
    if (!winEvent.callEvent()) {
      //the win was cancelled: no announcement, rewards or stats, but the round still ends
      new ChatActivityEndEvent(game, ChatActivityEndEvent.Reason.WON, player).callEvent();
      scheduleNext();
      return;
    }

    Map<String, Object> placeholders = Map.of(
        "player", player.getName(),
        "time", Durations.formatSeconds(millis),
        "answer", round.primaryAnswer(),
        "game", game.id()
    );
    MessageService messages = configs.messages();
    Component line = messages.chatComponent("winner", placeholders);
    if (line != null) {
      Set<Audience> delivered = broadcasts.broadcast(game.id(), game.notification(), ChatActivityBroadcastEvent.Type.RESULT, line);
      showExtras(delivered, messages, "winner", placeholders);
    }

    //run commands from config
    rewards.run(commandsFor(game), player, game, matchedAnswer, millis);

    // Stats are only recorded for a win that was not cancelled.
    stats.recordWin(player.getUniqueId(), player.getName(), millis);

    //calls endevent
    new ChatActivityEndEvent(game, ChatActivityEndEvent.Reason.WON, player).callEvent();
    scheduleNext();
  }

  /**
   * Plays a message's extras for the audiences a broadcast reached, and shows them its boss bar
   * until the bar's duration has passed.
   */
  private void showExtras(Set<Audience> delivered, MessageService messages, String key, Map<String, Object> placeholders) {
    // Extras go only to the audiences the broadcast reached. The boss bar is later hidden from
    // that same set once its duration passes.
    delivered.forEach(a -> messages.sendExtras(a, key, placeholders));
    MessageService.BossBarHandle bossBar = messages.bossBar(key, placeholders);
    if (bossBar != null) {
      delivered.forEach(a -> a.showBossBar(bossBar.bar()));
      Bukkit.getScheduler().runTaskLater(plugin, () -> delivered.forEach(a -> a.hideBossBar(bossBar.bar())),
          Durations.toTicks(bossBar.duration()));
    }
  }

  /**
   * Per-game place-1 commands replace the defaults, and the always-commands are appended in both
   * cases. Game commands [a], defaults [d] and always [x] give [a, x]; with no game commands the
   * result is [d, x].
   */
  private List<String> commandsFor(Game game) {
    PluginConfig.Rewards cfg = configs.config().rewards();
    List<String> forPlace = game.commandsForPlace(Game.WINNING_PLACE);

    List<String> list = new ArrayList<>(forPlace.isEmpty() ? cfg.defaultCommands() : forPlace);
    list.addAll(cfg.alwaysCommands());
    return list;
  }

  private void handleTimeout(GameRound round) {
    if (activeRound != round) {
      return;
    }
    // A failed claim means a winner already claimed the round, and completeWin will end it.
    if (!round.claim()) {
      return;
    }

    clearActive();

    Game game = round.game();
    Map<String, Object> placeholders = Map.of("answer", round.primaryAnswer(), "game", game.id());
    MessageService messages = configs.messages();
    Component line = messages.chatComponent("timeout", placeholders);
    if (line != null) {
      Set<Audience> delivered = broadcasts.broadcast(game.id(), game.notification(), ChatActivityBroadcastEvent.Type.RESULT, line);
      showExtras(delivered, messages, "timeout", placeholders);
    }

    // A timeout has no winner, so the end event carries a null player.
    new ChatActivityEndEvent(game, ChatActivityEndEvent.Reason.TIMEOUT, null).callEvent();
    scheduleNext();
  }

  //===========================================================================================================
  // Stop, ends games
  //===========================================================================================================

  /**
   * Ends the active round without a winner.
   * @param reason why it ended, reported to listeners
   * @param reschedule whether to queue the next automatic game
   * @return true if there was a round to stop
   */
  public boolean stopActive(ChatActivityEndEvent.Reason reason, boolean reschedule) {
    GameRound round = activeRound;
    if (round == null) {
      return false;
    }
    // The claim result is ignored; this marks the round as claimed for any code still holding a
    // reference to it.
    round.claim();
    clearActive();

    new ChatActivityEndEvent(round.game(), reason, null).callEvent();

    // shutdown passes false here so nothing is queued after stopping.
    if (reschedule) {
      scheduleNext();
    }
    return true;
  }

  /**
   * Tasks are cancelled before activeRound is cleared, and all three fields are reset together.
   */
  private void clearActive() {
    cancel(timeoutTask);
    cancel(hintTask);
    timeoutTask = null;
    hintTask = null;
    activeRound = null;
  }

  //===========================================================================================================
  // Select games
  //===========================================================================================================

  private Optional<Game> select() {
    // An empty pool yields nothing, and startRandom then reports false.
    Collection<Game> pool = configs.games().values();
    if (pool.isEmpty()) {
      return Optional.empty();
    }

    // Recently played games are excluded. If that excludes everything, for example two games with
    // avoid-repeat 3, the whole pool is used again.
    List<Game> eligible = pool.stream().filter(game -> !recent.contains(game.id())).toList();
    if (eligible.isEmpty()) {
      eligible = List.copyOf(pool);
    }

    Game chosen = configs.config().selection().mode() == PluginConfig.Selection.Mode.WEIGHTED
        ? weighted(eligible)
        : eligible.get(random.nextInt(eligible.size()));

    // The id is remembered at selection, even if startGame then refuses to start it.
    remember(chosen.id());
    return Optional.of(chosen);
  }

  private Game weighted(List<Game> games) {
    // Weights are at least 1 from parsing, so the total is positive. With weights A=3 and B=1,
    // rolls 0 to 2 choose A, and roll 3 reaches 0 after A and then goes negative on B.
    int total = games.stream().mapToInt(Game::weight).sum();
    int roll = random.nextInt(total);
    for (Game game : games) {
      roll -= game.weight();
      if (roll < 0) {
        return game;
      }
    }
    // Only reached if the subtraction loop never goes negative.
    return games.getLast();
  }

  private void remember(String gameId) {
    recent.addFirst(gameId);
    // Trims to the configured size each time. With avoid-repeat 0 the deque is emptied at once,
    // which disables repeat avoidance.
    while (recent.size() > configs.config().selection().avoidRepeat()) {
      recent.removeLast();
    }
  }

  /**
   * Null-tolerant so callers can cancel fields that were never scheduled.
   */
  private static void cancel(BukkitTask task) {
    if (task != null) {
      task.cancel();
    }
  }
}
