// Stand-in for the KPIL language's function parser (the maker's KPIL module, which can't be had):
// a plain stand-in that only accepts a method returning an arithmetic expression of numbers.
package fr.belmerix.gind.dsl.kpil.parser.function;

import fr.belmerix.gind.dsl.kpil.parser.function.ast.body.MethodDeclaration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KPILFnctParser {

    /** {@code TYPE NAME() { return EXPR; }} */
    private static final Pattern METHOD = Pattern.compile(
            "\\s*[A-Za-z_][\\w.]*\\s+[A-Za-z_]\\w*\\s*\\(\\s*\\)\\s*\\{\\s*return\\s+(.+?)\\s*;\\s*}\\s*", Pattern.DOTALL);

    public KPILFnctParser() {
    }

    /** The method, or an empty result when the code is not such a method or EXPR is not arithmetic. */
    public ParseResult<MethodDeclaration> parseMethodDeclaration(String code) {
        Matcher m = code == null ? null : METHOD.matcher(code);
        if (m == null || !m.matches()) {
            return new ParseResult<>(null);
        }
        MethodDeclaration method = new MethodDeclaration(m.group(1));
        try {
            method.evaluate();
        } catch (IllegalArgumentException e) {
            return new ParseResult<>(null);
        }
        return new ParseResult<>(method);
    }
}
