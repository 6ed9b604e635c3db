package dev.uaab.chatactivities.match;

/** How a player's chat message is judged against the expected answers. */
public enum MatchMode {
    /** Whole-message equality after normalisation. */
    EXACT,
    /** The answer appears anywhere inside the message. */
    CONTAINS,
    /** The answer, treated as a regular expression. */
    REGEX,
    /** Fuzzy matching within a tolerance. */
    FUZZY
}
