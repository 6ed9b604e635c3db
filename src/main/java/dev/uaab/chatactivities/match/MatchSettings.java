package dev.uaab.chatactivities.match;

/**
 * How chat messages are compared to a round's answers.
 *
 * @param mode           how the message is compared to the answer — see {@link MatchMode}
 * @param fuzzyTolerance tolerance used by fuzzy matching
 * @param trim           whether the whole message is trimmed before comparison
 * @param stripColors    whether colour/format codes are stripped from the message
 */
public record MatchSettings(MatchMode mode, int fuzzyTolerance, boolean trim, boolean stripColors) {

    /** Exact matching with trim and colour stripping enabled. */
    public static final MatchSettings DEFAULT = new MatchSettings(MatchMode.EXACT, 1, true, true);
}
