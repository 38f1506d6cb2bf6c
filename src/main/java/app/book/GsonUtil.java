/*
 * Parses JSON into cls through one shared Gson; callers cast the Object result.
 */
package app.book;

import com.google.gson.Gson;

public class GsonUtil {
    private static Gson gson = new Gson();

    public static Object fromJson(String res, Class cls){
        return gson.fromJson(res, cls);
    }
}
