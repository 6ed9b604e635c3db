package dev.uaab.chatactivities.game;

import dev.uaab.chatactivities.match.MatchSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

/**
 * One live challenge. A round holds its question, its accepted answers and the
 * atomic flag that decides whether a correct chat line becomes a win or a no-op.
 */
public final class GameRound {

    private final Game game;
    private final Component question;
    private final List<String> answers;
    private final MatchSettings match;
    private final boolean hintsEnabled;
    private final long startedAtNanos;
    /**
     * Set once by claim() and never cleared, so a round can be won at most once.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();

    private volatile int hintsShown;

    /**
     * Creates a round and stamps its start time (the value {@link #elapsedMillis()}
     * measures from).
     */
    public GameRound(Game game, Component question, List<String> answers,
                     MatchSettings match, boolean hintsEnabled) {
        this.game = game;
        this.question = question;
        // List.copyOf throws on null elements, and later changes to the caller's list do not reach
        // the round.
        this.answers = List.copyOf(answers);
        this.match = match;
        this.hintsEnabled = hintsEnabled;
        this.startedAtNanos = System.nanoTime();
    }

    /** Returns the game this round belongs to. */
    public Game game() {
        return game;
    }

    /** Returns the posted question. */
    public Component question() {
        return question;
    }

    /** Returns the resolved answer list (primary first). */
    public List<String> answers() {
        return answers;
    }

    /** Returns the matching settings for this round. */
    public MatchSettings match() {
        return match;
    }

    /** Returns whether this round may reveal hints. */
    public boolean hintsEnabled() {
        return hintsEnabled;
    }

    /** Returns the primary (first-listed) correct answer. */
    public String primaryAnswer() {
        // An empty answer list yields "", so nextHint returns "" instead of throwing.
        return answers.isEmpty() ? "" : answers.getFirst();
    }

    /** Returns how many whole milliseconds have passed since the round started. */
    public long elapsedMillis() {
        // nanoTime is monotonic, so wall-clock changes do not skew this. Integer division
        // truncates, so 1_999_999 ns reads as 1 ms.
        return (System.nanoTime() - startedAtNanos) / 1_000_000L;
    }

    /**
     * Claims the round for exactly one winner. Concurrent callers race here;
     * only one gets {@code true}.
     */
    public boolean claim() {
        return claimed.compareAndSet(false, true);
    }

    /** Returns whether the round has already been won and claimed. */
    public boolean isClaimed() {
        return claimed.get();
    }

    /**
     * Reveals the next stage of hint (and advances {@link #hintsShown()} to match):
     * a growing prefix of the primary answer is kept verbatim and every other
     * non-space character is masked with {@code _}. At least one character is
     * shown, and the last character always stays hidden.
     */
    public String nextHint(int maxHints) {
        // The stage advances even when the answer is empty, so hintsShown counts calls rather than
        // non-empty hints.
        int nextStage = ++hintsShown;
        String answer = primaryAnswer();
        if (answer.isEmpty()) return "";
        // The revealed share grows with the stage. For "diamond" (7) with maxHints 3, stages 1, 2
        // and 3 keep round(1.75)=2, round(3.5)=4 and round(5.25)=5 characters.
        int kept = Math.max(1, (int) Math.round((double) answer.length() * nextStage / (maxHints + 1)));
        // This cap is applied after the floor of 1, so it wins. A two-character answer keeps 1,
        // and a one-character answer keeps 0.
        kept = Math.min(kept, answer.length() - 1);
        StringBuilder shown = new StringBuilder(answer.length());
        for (int i = 0; i < answer.length(); i++) {
            char letter = answer.charAt(i);
            // Spaces are never masked, so word breaks stay visible. "game over" with kept 2 gives
            // "ga__ ____".
            shown.append(i >= kept && letter != ' ' ? '_' : letter);
        }
        return shown.toString();
    }

    /** Returns how many hints have been revealed so far. */
    public int hintsShown() {
        return hintsShown;
    }
}
