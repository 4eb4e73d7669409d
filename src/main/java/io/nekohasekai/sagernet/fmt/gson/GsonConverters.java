/*
 * Converts values to and from JSON for Room columns, using the shared Gson instance; an empty
 * collection is stored as an empty string, and a null or blank string reads back as an empty list
 * or set.
 */
package io.nekohasekai.sagernet.fmt.gson;

import androidx.room.TypeConverter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import moe.matsuri.nb4a.utils.JavaUtil;

public class GsonConverters {

    @TypeConverter
    public static String toJson(Object object) {

        if (object instanceof Collection) {
            if (((Collection<?>) object).isEmpty()) return "";
        }
        return JavaUtil.gson.toJson(object);
    }

    public static List toList(String string) {
        if (JavaUtil.isNullOrBlank(string)) return CollectionsKt.listOf();
        // Raw List.class leaves the element types to Gson's defaults.
        return JavaUtil.gson.fromJson(string, List.class);
    }

    @TypeConverter
    public static Set toSet(String string) {
        if (JavaUtil.isNullOrBlank(string)) return SetsKt.setOf();
        return JavaUtil.gson.fromJson(string, Set.class);
    }
}
