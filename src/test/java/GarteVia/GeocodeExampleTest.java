/*
 * Runs the geocoding example's main method with address arguments and checks what it prints:
 * either a semicolon-separated result line or, when nothing is found, only the last error message.
 */
package GarteVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GeocodeExampleTest
{
    /**
     * Swaps System.out for a UTF-8 buffer during the call and restores it in finally, so a main
     * that throws cannot leave output redirected for later tests.
     */
    static String Run(String... args) throws Exception
    {
        PrintStream psOut = System.out;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bOut, true, "UTF-8"));
        try
        {
            GeocodeExample.main(args);
        }
        finally
        {
            System.setOut(psOut);
        }
        return bOut.toString("UTF-8");
    }

    @Test
    void examplePrintsResultsOrTheLastError() throws Exception
    {
        assertTrue(Run("10115", "Berlin", "Invalidenstraße", "43").startsWith("10115;Berlin;Mitte;Invalidenstraße;43;A;A;A;A;korrekt;100;"));
        assertEquals("Adresse nicht gefunden." + System.lineSeparator(), Run("99999", "Atlantis", "Xyzweg", "1"));
    }
}
