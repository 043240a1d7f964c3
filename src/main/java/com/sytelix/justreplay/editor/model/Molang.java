/*
 * Compiles Blockbench animation expression text into a tree of lambdas by recursive descent, so
 * parsing happens once and evaluation only walks closures. parse strips the easy cases, then runs
 * sum over a Molang instance whose pos moves forward through src as each grammar method consumes
 * text. Every grammar method returns an Expr that is evaluated later with the animation time in
 * seconds. Unknown names, bad syntax and leftover text all throw IllegalArgumentException while
 * compiling, never during eval. Division and modulo by zero evaluate to 0.
 */
package com.sytelix.justreplay.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal Molang: the expression language of Blockbench animations.
 *
 * Supported is arithmetic, {@code math.*} functions and {@code q.anim_time}/{@code q.life_time}
 * (aliases {@code query.*}). Other names are rejected.
 */
public final class Molang {

    /** A compiled expression: time in seconds in, value out. */
    public interface Expr {
        double eval(double animTimeSeconds);
    }

    /**
     * Compiles an expression. A plain number is the common case and short-circuits the parser.
     *
     * @throws IllegalArgumentException when the text is not an expression at all
     */
    public static Expr parse(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            // Blank text compiles to the constant 0 instead of failing.
            return t -> 0;
        }
        try {
            // Double.parseDouble also takes forms the number rule in atom would reject, such as
            // 1e3, so such plain numbers still compile.
            double value = Double.parseDouble(trimmed);
            return t -> value;
        } catch (NumberFormatException ignored) {
            // Not a plain number: go through the parser.
        }
        // Lowercasing makes names case-insensitive, so "Math.Sin(Q.Anim_Time)" parses as
        // math.sin(q.anim_time).
        Molang parser = new Molang(trimmed.toLowerCase(Locale.ROOT));
        Expr expr = parser.sum();
        parser.skipSpaces();
        // Trailing ';' of multi-statement scripts is tolerated, the rest is not.
        if (parser.pos < parser.src.length() && parser.src.charAt(parser.pos) == ';') {
            parser.pos++;
            parser.skipSpaces();
        }
        // For example "1 2" parses 1, stops before "2" and throws Unexpected '2'.
        if (parser.pos != parser.src.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.src.substring(parser.pos) + "'");
        }
        return expr;
    }

    private final String src;
    /**
     * Cursor into src shared by every grammar method; each one advances it past the text it
     * consumed.
     */
    private int pos;

    private Molang(String src) {
        this.src = src;
    }

    private void skipSpaces() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Whitespace is skipped before the check, so callers never skip it themselves; on a mismatch
     * pos stays after the skipped spaces.
     */
    private boolean eat(char c) {
        skipSpaces();
        if (pos < src.length() && src.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    // sum := product (('+' | '-') product)*
    private Expr sum() {
        Expr left = product();
        for (;;) {
            if (eat('+')) {
                // The loop folds left-associatively: "5 - 2 - 1" becomes (5 - 2) - 1 = 2. Copies
                // into a and b are needed because left is reassigned and a lambda can only capture
                // effectively final locals.
                Expr a = left, b = product();
                left = t -> a.eval(t) + b.eval(t);
            } else if (eat('-')) {
                Expr a = left, b = product();
                left = t -> a.eval(t) - b.eval(t);
            } else {
                return left;
            }
        }
    }

    // product := unary (('*' | '/') unary)*
    private Expr product() {
        Expr left = unary();
        for (;;) {
            if (eat('*')) {
                Expr a = left, b = unary();
                left = t -> a.eval(t) * b.eval(t);
            } else if (eat('/')) {
                Expr a = left, b = unary();
                left = t -> {
                    double d = b.eval(t);
                    // A zero divisor yields 0 instead of Infinity or NaN, which would otherwise
                    // reach the pose.
                    return d == 0 ? 0 : a.eval(t) / d;
                };
            } else {
                return left;
            }
        }
    }

    // unary := ('-' | '+') unary | atom
    private Expr unary() {
        // Unary signs bind tighter than * and /, so "-2*3" is (-2)*3.
        if (eat('-')) {
            Expr a = unary();
            return t -> -a.eval(t);
        }
        if (eat('+')) {
            return unary();
        }
        return atom();
    }

    private Expr atom() {
        skipSpaces();
        if (eat('(')) {
            Expr inner = sum();
            if (!eat(')')) {
                throw new IllegalArgumentException("Missing )");
            }
            return inner;
        }
        if (pos >= src.length()) {
            throw new IllegalArgumentException("Unexpected end");
        }
        char c = src.charAt(pos);
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Several dots are accepted while scanning; "1.2.3" then fails in Double.parseDouble
            // with NumberFormatException, which is itself an IllegalArgumentException.
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            double value = Double.parseDouble(src.substring(start, pos));
            return t -> value;
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            // Dots belong to the identifier, so "math.sin" and "q.anim_time" are read as single
            // tokens.
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'
                    || src.charAt(pos) == '.')) {
                pos++;
            }
            return name(src.substring(start, pos));
        }
        throw new IllegalArgumentException("Unexpected '" + c + "'");
    }

    private Expr name(String name) {
        switch (name) {
            // Both query names evaluate to the same time argument.
            case "q.anim_time", "query.anim_time", "q.life_time", "query.life_time" -> {
                return t -> t;
            }
            case "math.pi" -> {
                return t -> Math.PI;
            }
            default -> {
            }
        }
        // A call is parsed only for a math. name followed by '('; "math.sin" without parentheses
        // falls through to Unknown name.
        if (name.startsWith("math.") && eat('(')) {
            List<Expr> args = new ArrayList<>();
            if (!eat(')')) {
                do {
                    args.add(sum());
                } while (eat(','));
                if (!eat(')')) {
                    throw new IllegalArgumentException("Missing ) after " + name);
                }
            }
            // Missing arguments default to 0 and arguments past the third are parsed but ignored,
            // so math.max(5) is max(5, 0) = 5.
            Expr a = args.isEmpty() ? t -> 0 : args.get(0);
            Expr b = args.size() > 1 ? args.get(1) : t -> 0;
            Expr c = args.size() > 2 ? args.get(2) : t -> 0;
            return switch (name) {
                // Trigonometry takes degrees: math.sin(90) is 1.
                case "math.sin" -> t -> Math.sin(Math.toRadians(a.eval(t)));
                case "math.cos" -> t -> Math.cos(Math.toRadians(a.eval(t)));
                case "math.abs" -> t -> Math.abs(a.eval(t));
                // Negative inputs are clamped to 0, so the result is never NaN.
                case "math.sqrt" -> t -> Math.sqrt(Math.max(0, a.eval(t)));
                case "math.floor" -> t -> Math.floor(a.eval(t));
                case "math.ceil" -> t -> Math.ceil(a.eval(t));
                case "math.round" -> t -> Math.round(a.eval(t));
                case "math.trunc" -> t -> (long) a.eval(t);
                case "math.min" -> t -> Math.min(a.eval(t), b.eval(t));
                case "math.max" -> t -> Math.max(a.eval(t), b.eval(t));
                case "math.pow" -> t -> Math.pow(a.eval(t), b.eval(t));
                case "math.mod" -> t -> {
                    double d = b.eval(t);
                    return d == 0 ? 0 : a.eval(t) % d;
                };
                // Arguments are value, min, max: math.clamp(12, 0, 10) is max(0, min(10, 12)) =
                // 10.
                case "math.clamp" -> t -> Math.max(b.eval(t), Math.min(c.eval(t), a.eval(t)));
                case "math.lerp" -> t -> {
                    double from = a.eval(t);
                    // math.lerp(0, 10, 0.25) is 0 + (10 - 0) * 0.25 = 2.5.
                    return from + (b.eval(t) - from) * c.eval(t);
                };
                default -> throw new IllegalArgumentException("Unknown function " + name);
            };
        }
        throw new IllegalArgumentException("Unknown name " + name);
    }
}
