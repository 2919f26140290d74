/*
 * Rewrites a number for lookup: with forSearch an 11-character number starting "89" becomes "79…",
 * then with fromWmid one leading '+' is dropped; null and empty come back unchanged.
 */
package unnamed;

public final class PhoneNumbers {

    public static final String normalize(String number, final boolean forSearch, final boolean fromWmid) {
        if (number == null) {
            return null;
        }
        int length = number.length();
        if (length == 0) {
            return number;
        }
        if (forSearch && 11 == length && number.startsWith("89")) {
            number = '7' + number.substring(1);
        }
        if (fromWmid && '+' == number.charAt(0)) {
            number = number.substring(1);
        }
        return number;
    }
}
