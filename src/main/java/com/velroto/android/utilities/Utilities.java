/*
 * Joins string lists with a ~|~ separator and splits such strings back.
 */
package com.velroto.android.utilities;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Utilities {
    private static String separator = "~|~";

    public static String arrayToString(List<String> input) {
        return TextUtils.join(separator, input);
        // returns a~|~b~|~c
    }

    public static List<String> stringToArray(String input) {
        // Pattern.quote keeps | literal; trailing empty entries are dropped, so a~|~ gives [a].
        return Arrays.asList(input.split(Pattern.quote(separator)));
    }
}
