/*
 * Static helpers that format a frequency in hertz as Hz, kHz or MHz with a fixed number of
 * decimals.
 */
package NKC;

public class Utils
{
    /**
     * Private so the class is never instantiated.
     */
    private Utils() { }

    /**
     * The unit is chosen before rounding, so 1500 gives "1.50 kHz" but 999999 gives "1000.00 kHz".
     * Negative values take the Hz branch, and String.format uses the default locale's decimal
     * separator.
     */
    public static String formatFrequency(long frequencyHz)
    {
        if (frequencyHz < 1000L)
            return String.format("%.2f Hz", (double) frequencyHz);
        else if (frequencyHz < 1000000L)
        {
            double frequencyKHz = frequencyHz / 1000.0;
            return String.format("%.2f kHz", frequencyKHz);
        }
        else
        {
            double frequencyMHz = frequencyHz / 1000000.0;
            return String.format("%.2f MHz", frequencyMHz);
        }
    }
    
    public static String formatFrequency(long frequencyHz, int decimalPlaces)
    {
        // With 1 decimal place this becomes "%.1f %s", so 4000000 gives "4.0 MHz"; decimalPlaces
        // must be zero or more for a valid format.
        String formatString = "%." + decimalPlaces + "f %s";
        
        if (frequencyHz < 1000L)
            return String.format(formatString, (double) frequencyHz, "Hz");
        else if (frequencyHz < 1000000L)
        {
            double frequencyKHz = frequencyHz / 1000.0;
            return String.format(formatString, frequencyKHz, "kHz");
        }
        else
        {
            double frequencyMHz = frequencyHz / 1000000.0;
            return String.format(formatString, frequencyMHz, "MHz");
        }
    }
}
