/*
 * Writes three properties to the file named by GETPROP_FILE, then checks that SystemProperties
 * returns a string, parses an int, and gives the default for a missing property or one that isn't
 * a number.
 */
package com.bn.nook.gallery.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.FileWriter;

/** Reads properties through stubs/getprop, which surefire puts first on PATH. */
public class SystemPropertiesTest {

    @Test
    public void readsPropertiesThroughGetprop() throws Exception {
        try (FileWriter out = new FileWriter(System.getenv("GETPROP_FILE"))) {
            out.write("ro.product.name=gallery\nro.screen.width=600\nro.screen.kind=wide\n");
        }
        assertEquals("gallery", SystemProperties.getSystemProperty("ro.product.name"));
        assertEquals(600, SystemProperties.getSystemPropertyInt("ro.screen.width", -1));
        assertEquals(-1, SystemProperties.getSystemPropertyInt("ro.unknown", -1));
        // "wide" is not a number, so the default -1 comes back.
        assertEquals(-1, SystemProperties.getSystemPropertyInt("ro.screen.kind", -1));
    }
}
