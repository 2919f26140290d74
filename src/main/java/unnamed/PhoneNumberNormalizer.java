/*
 * Reduces a number to its digits and, when replaceLocal is set, passes them through
 * PhoneNumbers.normalize. Null comes back for null input or for fewer than 7 characters before or
 * after cleaning.
 */
package unnamed;

import java.util.regex.Pattern;

public class PhoneNumberNormalizer {
    private Pattern nonDigitPattern;

    public static String normalizeNumber(final String number) {
        return PhoneNumbers.normalize(number, true, true);
    }

    public final String cleanNumber(final String number, final String s, final boolean replaceLocal) {
        if (number == null) {
            return null;
        }
        // The raw length is checked before stripping, e.g. "+7 (900) 1" passes at 10 characters,
        // but its 5 digits fail below.
        if (number.length() < 7) {
            return null;
        }
        // Compiled lazily, once per instance.
        if (this.nonDigitPattern == null) {
            this.nonDigitPattern = Pattern.compile("[^0-9]");
        }
        String s2 = this.nonDigitPattern.matcher(number).replaceAll("");
        if (replaceLocal) {
            s2 = normalizeNumber(s2);
        }
        if (s2.length() < 7) {
            s2 = null;
        }
        return s2;
    }
}
