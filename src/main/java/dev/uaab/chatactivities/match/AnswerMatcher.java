package dev.uaab.chatactivities.match;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Judges a chat message against a round's answers under its {@link MatchSettings}; all modes ignore case. */
public final class AnswerMatcher {

    /** Legacy colour and format codes: § or &amp; and a code character. */
    private static final Pattern COLOR_CODES = Pattern.compile("[§&][0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    /** Compiled REGEX answers, read from the chat thread. */
    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private AnswerMatcher() {
    }

    /** @return whether the message matches any of the answers */
    public static boolean matches(String message, List<String> answers, MatchSettings settings) {
        String text = settings.stripColors() ? COLOR_CODES.matcher(message).replaceAll("") : message;
        if (settings.trim()) {
            text = text.trim();
        }
        for (String answer : answers) {
            if (matchesOne(text, answer, settings)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesOne(String text, String answer, MatchSettings settings) {
        return switch (settings.mode()) {
            case EXACT -> text.equalsIgnoreCase(answer);
            case CONTAINS -> text.toLowerCase(Locale.ROOT).contains(answer.toLowerCase(Locale.ROOT));
            case REGEX -> PATTERNS.computeIfAbsent(answer,
                    pattern -> Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE))
                    .matcher(text).matches();
            case FUZZY -> distance(text.toLowerCase(Locale.ROOT), answer.toLowerCase(Locale.ROOT))
                    <= settings.fuzzyTolerance();
        };
    }

    /** Drops the compiled patterns, so edited answers take effect. */
    public static void clearCache() {
        PATTERNS.clear();
    }

    /** Levenshtein distance: the fewest single-character edits that turn a into b. */
    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
