// Stand-in for the KPIL language's method AST node (the maker's KPIL module, which can't be had):
// it keeps the returned expression and evaluates it as plain arithmetic.
package fr.belmerix.gind.dsl.kpil.parser.function.ast.body;

/** A parsed method {@code TYPE NAME() { return EXPR; }}: its EXPR. */
public class MethodDeclaration {

    private final String expression;

    public MethodDeclaration(String expression) {
        this.expression = expression;
    }

    /** EXPR as numbers with + - * / and parentheses; IllegalArgumentException when it is not. */
    public double evaluate() {
        Evaluator e = new Evaluator(expression);
        double value = e.sum();
        e.skipSpaces();
        if (e.pos < expression.length()) {
            throw e.error();
        }
        return value;
    }

    /** Recursive descent: sum = product (('+'|'-') product)*, product = unary (('*'|'/') unary)*. */
    private static final class Evaluator {

        private final String s;
        private int pos;

        Evaluator(String s) {
            this.s = s;
        }

        double sum() {
            double v = product();
            while (true) {
                if (eat('+')) {
                    v += product();
                } else if (eat('-')) {
                    v -= product();
                } else {
                    return v;
                }
            }
        }

        double product() {
            double v = unary();
            while (true) {
                if (eat('*')) {
                    v *= unary();
                } else if (eat('/')) {
                    v /= unary();
                } else {
                    return v;
                }
            }
        }

        double unary() {
            if (eat('-')) {
                return -unary();
            }
            if (eat('+')) {
                return unary();
            }
            if (eat('(')) {
                double v = sum();
                if (!eat(')')) {
                    throw error();
                }
                return v;
            }
            return number();
        }

        /** Digits with an optional fraction and exponent, and an optional f/F/d/D suffix. */
        double number() {
            skipSpaces();
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (pos > start && pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
            }
            String text = s.substring(start, pos);
            if (pos < s.length() && "fFdD".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                pos = start;
                throw error();
            }
        }

        boolean eat(char c) {
            skipSpaces();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("not an arithmetic expression at " + pos + ": " + s);
        }
    }
}
