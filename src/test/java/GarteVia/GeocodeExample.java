package GarteVia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Example: geocodes the address given as four arguments (postal code, city, street, house number; empty strings
 * allowed) against the sample geocoder databases, which it writes into a temporary folder first.
 */
public class GeocodeExample
{
    public static void main(String[] args) throws Exception
    {
        // The temporary folder is removed in the finally block, even when geocoding throws.
        Path dir = Files.createTempDirectory("geocoder");
        try
        {
            ClsGeocodeAddress geocoder = new ClsGeocodeAddress();
            if (geocoder.initGeocoder(GeoTestData.Write(dir.toFile(), false, false)))
            {
                // Needs four arguments; geocode takes them as postal code, city, street and house
                // number.
                List<ClsGeocodeAddress.GeocodingResult> lResults = geocoder.geocode(args[0], args[1], args[2], args[3]);
                for (ClsGeocodeAddress.GeocodingResult result : lResults)
                    System.out.println(result);
            }
            // Also prints the reason when initGeocoder fails or nothing is found.
            if (geocoder.getLastError().length() > 0)
                System.out.println(geocoder.getLastError());
        }
        finally
        {
            try (Stream<Path> sPaths = Files.walk(dir))
            {
                // Reverse order deletes files before their folders; failed deletes are ignored.
                sPaths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
