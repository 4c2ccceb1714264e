package MelvaRo.Utils;

/**
 * Various convenience methods for fixlen representations. please group common functions into this
 * convenience class.
 * 
 * @see MelvaRo.Utils
 *
 */
public class FixedLengthConversion {

    /** Take a number string and pad to the left with zeros to final length. */
    public static String paddWithZeros(String s, int finalLength) {
        // Input that is already longer than finalLength is returned unchanged, not cut. Example:
        // ("42", 5) gives "00042".
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < finalLength) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * Take a string and pad to the right to final length with filler character.
     */
    public static String fillString(String s, int finalLength, String filler) {
        int len = s.length();
        // Longer input is truncated on the right, e.g. ("abcdef", 4) gives "abcd".
        if (len > finalLength) {
            return s.substring(0, finalLength);
        }
        if (len == finalLength) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < finalLength) {
            // The whole filler is appended on each pass, so a filler of several characters can
            // overshoot: ("ab", 5, "xy") gives "abxyxy".
            sb.append(filler);
        }
        return sb.toString();
    }

    /**
     * Take a string and pad to the right to final length with space character (" ").
     */
    public static String fillString(String s, int finalLength) {
        int len = s.length();
        if (len > finalLength) {
            return s.substring(0, finalLength);
        }
        if (len == finalLength) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < finalLength) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Remove leading zeroes from the string s by parsing it as an integer; if s is longer than
     * finalLength, only its last finalLength characters are used.
     */
    public static String removeLeadingZeros(String s, int finalLength) {
        // Integer.parseInt throws NumberFormatException on non-digits or values outside int range.
        // Examples: ("0001234", 4) keeps "1234" and gives "1234"; ("000123", 6) gives "123".
        int iZoned = 0;
        if (s.length() > finalLength) {
            iZoned = Integer.parseInt(s.substring(s.length() - finalLength, s.length()));
        } else {
            iZoned = Integer.parseInt(s);
        }
        return iZoned + "";
    }

}
