/*
 * One Gson instance is built when the class loads, and toJson and fromJson both use it; fromJson
 * turns Gson's runtime failures into DataParseException.
 */
package com.renlara.sdk.other;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Field;

/**
 * JSON conversion of the SDK models. Fields are named by {@link JsonField} when present, and
 * fields holding Android framework objects (bitmaps, notifications) are left out.
 */
public final class JsonUtils {

    /**
     * LONG_OR_DOUBLE makes numbers read into Object-typed values become Long when integral (5) and
     * Double otherwise (5.5), rather than always Double.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    JsonField annotation = field.getAnnotation(JsonField.class);
                    return annotation != null ? annotation.name() : field.getName();
                }
            })
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // Checks the field's declared type, so a Bitmap field is skipped but an Object
                    // field holding a Bitmap is not.
                    return field.getDeclaredClass().getName().startsWith("android.");
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private JsonUtils() {
    }

    public static String toJson(Object o) {
        if (o == null) {
            return null;
        }
        return GSON.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> type) throws DataParseException {
        // A null type, null JSON, or empty or whitespace-only JSON returns null instead of
        // throwing.
        if (type == null || json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        }
        catch (RuntimeException e) {
            throw new DataParseException("Cannot parse " + type.getSimpleName() + " from JSON", e);
        }
    }
}
