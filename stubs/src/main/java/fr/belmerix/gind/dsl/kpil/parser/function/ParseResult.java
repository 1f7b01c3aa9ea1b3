// Stand-in for the KPIL language's parse result (the maker's KPIL module, which can't be had).
package fr.belmerix.gind.dsl.kpil.parser.function;

import java.util.Optional;

/** The parsed element, empty when the code is invalid. */
public class ParseResult<T> {

    private final T result;

    public ParseResult(T result) {
        this.result = result;
    }

    public Optional<T> getResult() {
        return Optional.ofNullable(result);
    }
}
