package dev.uaab.chatactivities.game.generator;

import dev.uaab.chatactivities.util.IntRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

/**
 * Short single-line arithmetic problems. {@link Mode#EXPRESSION} composes an
 * arithmetic expression without parentheses, where {@code × ÷} bind tighter than
 * {@code + -}, matching what players expect from the string they're shown. The
 * other modes build a fixed-shape problem and answer from one random operand.
 */
public final class MathGenerator implements Generator {

    /** The registered config id for this type. */
    public static final String ID = "math";

    /** A single operation a generated expression can use between two operands. */
    public enum Operation {

        /**
         * The glyphs are only for display. evaluate works from the enum constants, not the
         * symbols.
         */
        ADD("+"),
        SUBTRACT("-"),
        MULTIPLY("×"),
        DIVIDE("÷");

        /** The glyph players see between operands. */
        private final String symbol;

        Operation(String symbol) {
            this.symbol = symbol;
        }

        boolean isHighPrecedence() {
            return this == MULTIPLY || this == DIVIDE;
        }

        /** Parses a config name ({@code add}, {@code subtract}, any case). */
        public static Operation parse(String raw) {
            try {
                // Locale.ROOT keeps uppercasing independent of the server locale. The value is
                // trimmed, so " Add " parses as ADD.
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("unknown operation '" + raw
                        + "' - expected add, subtract, multiply or divide");
            }
        }
    }

    /** The shape of problem this generator produces. */
    public enum Mode {

        /** An arithmetic expression built from {@link Operation}s. */
        EXPRESSION,
        /** "&lt;n&gt;²". */
        SQUARE,
        /** "√&lt;n squared&gt;" — never a non-integer root. */
        ROOT,
        /** "&lt;pct&gt;% of &lt;whole&gt;" — never a non-integer result. */
        PERCENT;

        /** Parses a config name ({@code expression}, {@code square}, any case). */
        public static Mode parse(String raw) {
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("unknown mode '" + raw
                        + "' - expected expression, square, root or percent");
            }
        }
    }

    private final Mode mode;
    private final List<Operation> operations;
    private final IntRange operands;
    private final int terms;
    private final List<Integer> percents;

    /**
     * @param mode        the problem shape
     * @param operations  the operations {@link Mode#EXPRESSION} mixes (unused by
     *                    other modes); must be non-empty for {@code EXPRESSION}
     * @param operands    the candidate operand range; must start at 1 or higher
     *                    for the non-expression modes and whenever
     *                    {@link Operation#DIVIDE} is enabled
     * @param terms       how many operands one {@link Mode#EXPRESSION} problem
     *                    has (2-5); ignored by other modes
     * @param percents    the candidate percentages (percent mode only)
     */
    public MathGenerator(Mode mode, List<Operation> operations, IntRange operands,
                         int terms, List<Integer> percents) {
        if (mode == Mode.EXPRESSION) {
            if (operations.isEmpty()) {
                throw new IllegalArgumentException("at least one operation is required");
            }
            if (terms < 2 || terms > 5) {
                throw new IllegalArgumentException("terms must be between 2 and 5, got " + terms);
            }
            // Operands of 0 could otherwise end up as divisors.
            if (operations.contains(Operation.DIVIDE) && operands.min() < 1) {
                throw new IllegalArgumentException(
                        "'operands' must start at 1 or higher when 'divide' is enabled, "
                                + "to avoid dividing by zero");
            }
        } else if (operands.min() < 1) {
            throw new IllegalArgumentException("'operands' must start at 1 or higher for mode '"
                    + mode.name().toLowerCase(Locale.ROOT) + "'");
        }
        if (mode == Mode.PERCENT) {
            if (percents.isEmpty()) {
                throw new IllegalArgumentException("'percents' must list at least one value");
            }
            // The percent must be in 1-100. gcd(pct, 100) is then at least 1, so percent() never
            // divides by zero.
            for (int percent : percents) {
                if (percent < 1 || percent > 100) {
                    throw new IllegalArgumentException("percent " + percent + " is outside 1-100");
                }
            }
        }
        this.mode = mode;
        this.operations = List.copyOf(operations);
        this.operands = operands;
        this.terms = terms;
        this.percents = List.copyOf(percents);
    }

    @Override
    public String id() {
        return ID;
    }

    /** Every mode fills a single {@code problem} placeholder. */
    @Override
    public Set<String> placeholders() {
        return Set.of("problem");
    }

    @Override
    public GeneratedContent generate(RandomGenerator random) {
        return switch (mode) {
            case EXPRESSION -> expression(random);
            case SQUARE -> square(random);
            case ROOT -> root(random);
            case PERCENT -> percent(random);
        };
    }

    /**
     * Builds a {@link #terms}-operand expression with randomly chosen operations,
     * makes every division exact, then renders and evaluates it.
     */
    private GeneratedContent expression(RandomGenerator random) {
        // Kept as long so products of up to five operands and the scaled dividends have headroom
        // beyond int.
        List<Long> values = new ArrayList<>(terms);
        for (int i = 0; i < terms; i++) {
            values.add((long) operands.pick(random));
        }

        List<Operation> chosen = new ArrayList<>(terms - 1);
        for (int i = 0; i < terms - 1; i++) {
            // Picked uniformly per slot with replacement. A duplicated config entry weights that
            // operation, so [add, add, multiply] gives add two chances in three.
            chosen.add(operations.get(random.nextInt(operations.size())));
        }

        // This must run before rendering, because it rewrites values and operators, and the shown
        // string has to match what evaluate sees.
        makeDivisionsExact(values, chosen, random);

        StringBuilder problem = new StringBuilder().append(values.getFirst());
        for (int i = 0; i < chosen.size(); i++) {
            problem.append(' ').append(chosen.get(i).symbol).append(' ').append(values.get(i + 1));
        }
        return content(problem.toString(), evaluate(values, chosen));
    }

    private GeneratedContent square(RandomGenerator random) {
        long value = operands.pick(random);
        // For example, 7 gives "7²" with answer 49.
        return content(value + "\u00b2", value * value);
    }

    /** Picks the root directly so every root question has a whole-number answer. */
    private GeneratedContent root(RandomGenerator random) {
        long root = operands.pick(random);
        // For example, 12 gives "√144" with answer 12.
        return content("\u221a" + root * root, root);
    }

    /** Picks the whole as a multiple of (100 / gcd(percent, 100)) so the result is always whole. */
    private GeneratedContent percent(RandomGenerator random) {
        int pct = percents.get(random.nextInt(percents.size()));
        // The step is the smallest whole number such that pct% of any multiple of it is an
        // integer. For 25%, gcd is 25, so the step is 4, and a pick of 7 gives "25% of 28" = 7.
        // For 20%, the step is 5.
        long step = 100 / gcd(pct, 100);
        long whole = step * operands.pick(random);
        return content(pct + "% of " + whole, whole * pct / 100);
    }

    private static GeneratedContent content(String problem, long answer) {
        return new GeneratedContent(Map.of("problem", problem), List.of(String.valueOf(answer)));
    }

    /**
     * Guarantees every division in {@code chosen} comes out exact.
     *
     * <p>A division next to another multiplication or division is flipped to
     * multiplication. Each remaining division keeps its divisor (at least 1) and
     * gets its dividend replaced by a random multiple of that divisor.
     */
    private void makeDivisionsExact(List<Long> values, List<Operation> chosen, RandomGenerator random) {
        for (int i = 0; i < chosen.size(); i++) {
            if (chosen.get(i) != Operation.DIVIDE) {
                continue;
            }
            // Chained × and ÷ would need the whole left product to be divisible. Flipping leaves
            // only isolated divisions, whose dividend is a single operand. Earlier flips count as
            // neighbours, so "12 ÷ 4 ÷ 3" becomes "12 × 4 × 3".
            boolean neighbouringHighPrecedence =
                    (i > 0 && chosen.get(i - 1).isHighPrecedence())
                            || (i + 1 < chosen.size() && chosen.get(i + 1).isHighPrecedence());
            if (neighbouringHighPrecedence) {
                chosen.set(i, Operation.MULTIPLY);
            }
        }
        for (int i = 0; i < chosen.size(); i++) {
            if (chosen.get(i) == Operation.DIVIDE) {
                // The left neighbour here is + or - (or nothing), so overwriting the dividend
                // changes no other product. For example, divisor 6 and a pick of 7 give "42 ÷ 6" =
                // 7.
                long divisor = Math.max(1, values.get(i + 1));
                values.set(i + 1, divisor);
                values.set(i, divisor * operands.pick(random));
            }
        }
    }

    /**
     * Evaluates the already-exact expression, honoring {@code × ÷} over {@code + -}
     * by merging high-precedence neighbours into a single running value first.
     */
    static long evaluate(List<Long> values, List<Operation> operations) {
        // These are working copies, so the caller's lists are left untouched.
        List<Long> merged = new ArrayList<>(values);
        List<Operation> remaining = new ArrayList<>(operations);
        // The index only advances past + and -. After a merge, the next operator shifts into slot
        // i. "2 + 3 × 4 × 5" merges to 12, then 60, leaving 2 + 60 = 62.
        for (int i = 0; i < remaining.size(); ) {
            Operation op = remaining.get(i);
            if (op.isHighPrecedence()) {
                long right = merged.get(i + 1);
                long result = op == Operation.MULTIPLY
                        ? merged.get(i) * right
                        : merged.get(i) / Math.max(1, right);
                merged.set(i, result);
                merged.remove(i + 1);
                remaining.remove(i);
            } else {
                i++;
            }
        }
        long result = merged.getFirst();
        for (int i = 0; i < remaining.size(); i++) {
            // Only + and - remain, applied left to right, so "10 - 3 + 2" is 9.
            result = remaining.get(i) == Operation.ADD ? result + merged.get(i + 1) : result - merged.get(i + 1);
        }
        return result;
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm. Callers pass b = 100, so the first call never hits the b == 0
        // branch.
        return b == 0 ? a : gcd(b, a % b);
    }
}
