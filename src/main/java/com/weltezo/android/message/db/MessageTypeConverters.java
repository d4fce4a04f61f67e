/*
 * Room converters that store Gson JSON values as TEXT. A null value is written as "{}", and null
 * or empty text reads back as an empty JsonObject, so a stored null comes back as an empty object,
 * not null.
 */
package com.weltezo.android.message.db;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MessageTypeConverters {

  @TypeConverter
  public static String elementToString(JsonElement element) {
    if (element == null) {
      return "{}";
    }
    return element.toString();
  }

  @TypeConverter
  public static JsonElement stringToElement(String str) {
    if (TextUtils.isEmpty(str)) {
      return new JsonObject();
    }
    // Accepts any JSON value, including arrays and primitives.
    return new JsonParser().parse(str);
  }

  @TypeConverter
  public static String objectToString(JsonObject object) {
    if (object == null) {
      return "{}";
    }
    return object.toString();
  }

  @TypeConverter
  public static JsonObject stringToObject(String str) {
    if (TextUtils.isEmpty(str)) {
      return new JsonObject();
    }
    // getAsJsonObject throws IllegalStateException when the text parses to an array or primitive;
    // text that is not valid JSON fails in parse.
    return new JsonParser().parse(str).getAsJsonObject();
  }

}
