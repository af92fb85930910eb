package de.selvilia.cpf.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class StringUtil
{
    private static final String[] sizeUnits = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    /**
     * check if text is null or empty
     * @param text Text to check
     * @return true if text is null or has no characters
     */
    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    /**
     * return byte count as text with unit, e.g. "1.5 MB"
     * @param size Size in bytes
     * @return Size with unit
     */
    public static String sizeToHumanReadable(long size)
    {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < sizeUnits.length - 1)
        {
            value /= 1024;
            unit++;
        }

        return unit == 0 ? size + " B" : String.format(Locale.ROOT, "%.1f %s", value, sizeUnits[unit]);
    }

    /**
     * return URI of text
     * @param text Text to parse
     * @return URI or null if text is no URI
     */
    public static URI stringToURI(String text)
    {
        try
        {
            return new URI(text);
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }
}
