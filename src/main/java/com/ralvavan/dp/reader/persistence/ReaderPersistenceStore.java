/*
 * Holds named sections of string key/value pairs in memory and mirrors them to one JSON file,
 * .readerpersistence, inside a directory path. setPath picks the directory, and load then replaces
 * every section with the file's content. putSection and getSection work only on the in-memory
 * maps, and only save writes them back, so changes made between saves are lost if the path
 * changes. getValue reads one entry and turns it into the type of the given default through the
 * converters table.
 */
package com.ralvavan.dp.reader.persistence;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores/Loads files between JSON and a hashmap of String/String sections.
 */
public class ReaderPersistenceStore {

    /**
     * Shared store handed out by getInstance; setInstance and reset replace it or drop it.
     */
    private static ReaderPersistenceStore instance;

    /**
     * Maps each section name to its entries; every load replaces it as a whole.
     */
    private Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
    private String path;

    /**
     * Keyed by the exact boxed class of the default passed to getValue; a class not listed here
     * gets no conversion, so getValue returns the default for it.
     */
    @SuppressWarnings("serial")
    private static HashMap<Class<?>, ValueConverter<?>> converters = new HashMap<Class<?>, ReaderPersistenceStore.ValueConverter<?>>() {
        {
            put(Integer.class, new ValueConverter<Integer>() {

                @Override
                public Integer convert(String rawValue, Integer defaultValue) {
                    try {
                        return Integer.parseInt(rawValue);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // On text that does not parse, such as "abc", the caller's default comes back
                    // instead; the Float and Double converters below work the same way.
                    return defaultValue;
                }
            });
            put(Float.class, new ValueConverter<Float>() {

                @Override
                public Float convert(String rawValue, Float defaultValue) {
                    try {
                        return Float.parseFloat(rawValue);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return defaultValue;
                }
            });
            put(Double.class, new ValueConverter<Double>() {

                @Override
                public Double convert(String rawValue, Double defaultValue) {
                    try {
                        return Double.parseDouble(rawValue);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return defaultValue;
                }
            });
            put(Boolean.class, new ValueConverter<Boolean>() {

                @Override
                public Boolean convert(String rawValue, Boolean defaultValue) {
                    try {
                        // Boolean.parseBoolean gives true only for "true" in any letter case and
                        // false for any other text, so the default is not returned here.
                        return Boolean.parseBoolean(rawValue);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return defaultValue;
                }
            });
        }
    };

    public static ReaderPersistenceStore getInstance(Context context) {
        if (instance == null) {
            // Built with no path, so until setPath is called it holds empty sections and save
            // writes nothing.
            instance = new ReaderPersistenceStore(context);
        }
        return instance;
    }

    /**
     * Puts the store given (null for none) in place of the shared one, which it returns.
     */
    public static ReaderPersistenceStore setInstance(ReaderPersistenceStore store) {
        ReaderPersistenceStore previous = instance;
        instance = store;
        return previous;
    }

    public static void reset() {
        if (instance != null) {
            // Pending sections are written before the instance is dropped; the next getInstance
            // builds a fresh store without a path.
            instance.save();
        }
        instance = null;
    }

    /**
     * The context is not kept; path stays null and sections stay empty.
     */
    public ReaderPersistenceStore(Context context) {
    }

    public ReaderPersistenceStore(Context context, String path) {
        this(context);
        setPath(path);
    }

    public void setPath(String newPath) {
        // A path that is empty but not null, such as "", is never replaced, and a null or empty
        // newPath never clears a path already set. Going from "/a" to "/b" reloads, dropping any
        // unsaved sections of "/a".
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(newPath)) {
            // Only set (and loaded) when no path has been set yet
            if (path == null) {
                path = newPath;
                load();
            }
        }
        else if (!new File(path).equals(new File(newPath))) {
            // A different directory: switch to it and load its content
            path = newPath;
            load();
        }
    }

    protected void load() {
        File file = new File(path + File.separator + ".readerpersistence");
        if (file.exists()) {
            StringBuilder result = new StringBuilder();
            FileInputStream in = null;

            try {
                in = new FileInputStream(file);
                int d;
                // Each byte read becomes one char, so the text is built byte by byte before Gson
                // parses it.
                while (((d = in.read()) != -1)) {
                    result.append((char) d);
                }

                Gson gson = new Gson();
                // With raw HashMap.class, Gson also builds each inner section object as a map;
                // sections only ever receive string-valued maps through putSection, so their
                // values are written and read back as strings.
                sections = gson.fromJson(result.toString(), HashMap.class);
                // An empty file makes fromJson return null, which would otherwise leave sections
                // null.
                if (sections == null) {
                    sections = new HashMap<String, Map<String, String>>();
                }
            }
            catch (Exception e) {
                // If there is a problem with the file.... We delete it...
                file.delete();
                e.printStackTrace();
                Log.w("EntriesPersistor", "Problem when load JSON in .readerpersistence file.");
                sections = new HashMap<String, Map<String, String>>();
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // No file yet, so the store starts with no sections.
            sections = new HashMap<String, Map<String, String>>();
        }
    }

    public void save() {
        Gson gson = new Gson();
        // The whole store is serialized even when there is no path to write it to.
        String json = gson.toJson(sections);

        if (!TextUtils.isEmpty(path)) {
            File saved = new File(path + File.separator + ".readerpersistence");
            BufferedOutputStream outputStream = null;

            File dir = new File(path + File.separator);
            // A plain file sitting where the directory should be is removed so that mkdirs can
            // create the directory.
            if (!dir.isDirectory()) {
                dir.delete();
            }
            dir.mkdirs();

            try {
                if (!saved.exists())
                    saved.createNewFile();

                // false means truncate, so the file holds only the latest JSON and never earlier
                // content.
                FileOutputStream fos = new FileOutputStream(saved, false);
                byte[] buffer = new byte[8 * 1024];
                outputStream = new BufferedOutputStream(fos, buffer.length);
                // getBytes uses the platform's default charset; I/O failures are only printed and
                // not passed to the caller.
                outputStream.write(json.getBytes());
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (outputStream != null) {
                    try {
                        // Close the file
                        outputStream.flush();
                        outputStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void putSection(String key, Map<String, String> section) {
        // The map is kept by reference, so later puts into it reach the store without another
        // putSection.
        sections.put(key, section);
    }

    public Map<String, String> getSection(String key) {
        // Returns null when no section has this name.
        return sections.get(key);
    }

    /**
     * For example, a section holding {"ZoomMax":"1.5"} with a default of 1f picks the Float
     * converter and returns 1.5f. A missing section or entry, text that fails to parse, or a type
     * without a converter returns the default. defaultValue must be non-null whenever an entry
     * exists, because its class picks the conversion.
     */
    public <T> T getValue(String key, String property, T defaultValue) {
        Map<String, String> section = this.getSection(key);
        if (section != null) {
            String raw = section.get(property);
            if (raw != null) {
                if (defaultValue.getClass().equals(String.class)) {
                    return (T) raw;
                }
                else {
                    ReaderPersistenceStore.ValueConverter<T> converter = findConverter((Class<T>) defaultValue.getClass());
                    if (converter != null) {
                        return converter.convert(raw, defaultValue);
                    }
                }
            }
        }

        return defaultValue;
    }

    public static <T> ValueConverter<T> findConverter(Class<T> cls) {
        // Matches the exact class only, so a subclass of a listed type finds no converter.
        return converters.containsKey(cls) ? (ValueConverter<T>) converters.get(cls) : null;
    }

    public static interface ValueConverter<T> {
        public T convert(String rawValue, T defaultValue);
    }

    /**
     * Return the directory to persist data to.
     */
    public String getPersistenceDirectory() {
        // The directory sits under path; mkdir creates only one level, so path itself must already
        // exist, and the absolute path is returned even if mkdir fails.
        File d = new File(path + File.separator + ".AFDPPersistance" + File.separator);
        if (!d.exists()) {
            d.mkdir();
        }
        return d.getAbsolutePath();
    }


}
