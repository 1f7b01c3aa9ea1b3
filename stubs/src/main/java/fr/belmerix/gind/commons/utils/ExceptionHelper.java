// Stand-in for the maker's commons-utils ExceptionHelper (the maker's module, which can't be had).
package fr.belmerix.gind.commons.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    public static String getStackTraceAsString(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
