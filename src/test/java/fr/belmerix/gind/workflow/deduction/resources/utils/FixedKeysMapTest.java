/*
 * Checks that a FixedKeysMap lets the values of its starting keys change. It must refuse new keys
 * and removals, leaving its content unchanged when it does. The main demo must print the expected
 * map.
 */
package fr.belmerix.gind.workflow.deduction.resources.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FixedKeysMapTest {

    static FixedKeysMap<String, Integer> map() {
        return new FixedKeysMap<>(Map.of("flour", 1, "salt", 2));
    }

    @Test
    void updatesTheValuesOfItsKeys() {
        FixedKeysMap<String, Integer> map = map();
        // put on a known key returns the value it replaces.
        assertEquals(1, map.put("flour", 5));
        map.putAll(Map.of("salt", 7));
        assertEquals(Map.of("flour", 5, "salt", 7), map);
    }

    @Test
    void refusesNewKeysAndRemovals() {
        FixedKeysMap<String, Integer> map = map();
        assertThrows(UnsupportedOperationException.class, () -> map.put("yeast", 3));
        // a refused putAll changes nothing, not even its known keys
        assertThrows(UnsupportedOperationException.class, () -> map.putAll(Map.of("flour", 9, "yeast", 3)));
        assertThrows(UnsupportedOperationException.class, () -> map.remove("flour"));
        assertThrows(UnsupportedOperationException.class, map::clear);
        // After all the refused calls, both starting values are still in place.
        assertEquals(Map.of("flour", 1, "salt", 2), map);
    }

    @Test
    void mainDemoUpdatesOnlyItsKeys() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.out with autoflush so everything main prints reaches the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            FixedKeysMap.main(new String[0]);
        } finally {
            // Restored in finally, so output is back to normal even if main throws.
            System.setOut(out);
        }
        // strip drops the line separator that println adds.
        assertEquals("{key1=newValue1, key2=100}", printed.toString().strip());
    }
}
