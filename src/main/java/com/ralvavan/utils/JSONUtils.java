/*
 * Converts Gson JSON trees, parsed from a file path or a string, into plain Java collections:
 * objects become HashMap<String, Object>, arrays become lists, and primitives become Boolean,
 * String, BigInteger or BigDecimal. createMapFromJsonObject and getValueFromJsonElement call each
 * other recursively, so nested structures are converted at every depth. The string entry points
 * return an empty map or list when the top-level element is not the expected kind. No state is
 * shared between calls.
 */
package com.ralvavan.utils;

import org.apache.commons.io.IOUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONUtils {


    public static HashMap<String, Object> createMapFromJSONFile(String pathFile)
    {
            JsonParser jsonParser = new JsonParser();
            FileReader fr = null;
            JsonElement jsonElement = null;
            try
            {
                    // Any JsonIOException, JsonSyntaxException or FileNotFoundException raised
                    // here is only printed, so jsonElement keeps its null start value.
                    fr = new FileReader(pathFile);
                    jsonElement = jsonParser.parse(fr);
            } catch (JsonIOException e)
            {
                    e.printStackTrace();
            } catch (JsonSyntaxException e)
            {
                    e.printStackTrace();
            } catch (FileNotFoundException e)
            {
                    e.printStackTrace();
            } finally
            {
                    // Runs on success and on failure; closeQuietly accepts the null reader left
                    // when the FileReader constructor threw.
                    IOUtils.closeQuietly(fr);
            }
            return createMapFromJsonObject(jsonElement.getAsJsonObject());
    }

    public static HashMap<String, Object> dictionaryWithJSONString(String jsonStr)
    {
            HashMap<String, Object> contentDictionary = new HashMap<String, Object>();

            JsonParser jsonParser = new JsonParser();
            // A malformed string throws an unchecked JsonSyntaxException straight to the caller,
            // since nothing here catches it.
            JsonElement jsonElement = jsonParser.parse(jsonStr);
            // A top-level array or primitive, for example "[1,2]", is not an object and yields the
            // empty map created above.
            if (jsonElement.isJsonObject())
            {
                    contentDictionary = createMapFromJsonObject(jsonElement.getAsJsonObject());
            }

            return contentDictionary;
    }

    public static List<String> createListFromJsonArray(String jsonStr)
    {
            List<String> list = new ArrayList<String>();

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(jsonStr);
            // Only a top-level array is converted; "{}" gives back the empty list.
            if (jsonElement.isJsonArray())
            {
                    list = createListFromJsonArray(jsonElement.getAsJsonArray());
            }

            return list;
    }


    public static List<String> createListFromJsonArray(JsonArray jsonArray)
    {
            List<String> list = new ArrayList<String>();

            for (JsonElement element : jsonArray)
            {
                    // Every element is flattened to text, so numbers and booleans arrive as
                    // strings: [3, true] becomes ["3", "true"].
                    list.add(element.getAsString());
            }

            return list;
    }

    public static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject)
    {
            HashMap<String, Object> content = new HashMap<String, Object>();

            Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries)
            {
                    content.put(entry.getKey(), getValueFromJsonElement(entry.getValue()));
            }
            return content;
    }

    public static Object getValueFromJsonElement(JsonElement jsonElement)
    {
            Object value = null;
            if (jsonElement.isJsonObject())
            {
                    value = createMapFromJsonObject(jsonElement.getAsJsonObject());
            } else if (jsonElement.isJsonArray())
            {
                    JsonArray jsonArray = jsonElement.getAsJsonArray();
                    // The list is sized to the array up front, and each element is converted
                    // recursively, so a JSON null becomes a null entry.
                    value = new ArrayList<Object>(jsonArray.size());
                    for (JsonElement jsonElement2 : jsonArray)
                    {
                            ((ArrayList<Object>) value).add(getValueFromJsonElement(jsonElement2));
                    }
            } else if (jsonElement.isJsonNull())
            {
                    value = null;
            } else
            {
                    JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();

                    if (jsonPrimitive.isBoolean())
                            value = jsonPrimitive.getAsBoolean();
                    else if (jsonPrimitive.isString())
                            value = jsonPrimitive.getAsString();
                    else
                    {
                            Number number = null;
                            String str = jsonPrimitive.getAsString();
                            try
                            {
                                    // BigInteger is tried first so whole numbers stay exact
                                    // integers: "42" gives BigInteger 42, while "4.5" or "1e3"
                                    // throws NumberFormatException and falls through to
                                    // BigDecimal, giving 4.5 and 1E+3.
                                    number = new BigInteger(str);
                            } catch (NumberFormatException e)
                            {
                                    number = new BigDecimal(str);
                            }
                            value = number;
                    }
            }
            return value;
    }
}
