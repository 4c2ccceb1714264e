package MelvaRo.Utils;

import java.util.StringTokenizer;

public class StringUtils {

    /**
     * StringTokenizer skips empty tokens and treats each character of delimiter as a separate
     * delimiter, e.g. "a,,b" with "," gives {"a", "b"}.
     */
    public static String[] tokenizeString(String input, String delimiter) {
        StringTokenizer st = new StringTokenizer(input, delimiter);
        String strTokens[] = new String[st.countTokens()];
        int i = 0;
        // Tokenise the string and add the tokens to the array
        while (st.hasMoreTokens()) {
            strTokens[i++] = st.nextToken();
        }
        return strTokens;
    }

}
