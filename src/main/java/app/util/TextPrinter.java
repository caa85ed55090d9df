/*
 * printText ignores its argument, so nothing is printed, even for null.
 */
package app.util;

public class TextPrinter
{
    public static void printText(String text)
    {
        // Intentionally empty.
    }
}
