/*
 * Static helpers for Java callers: one shared Gson instance, and blank checks in which null counts
 * as blank.
 */
package moe.matsuri.nb4a.utils;

import com.google.gson.Gson;

import kotlin.text.StringsKt;

public class JavaUtil {

    public static final Gson gson = new Gson();

    public static boolean isNullOrBlank(String str) {
        return str == null || StringsKt.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return !isNullOrBlank(str);
    }
}
