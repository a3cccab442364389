/*
 * Converts attribute strings into model values and writes them onto objects by reflection. set
 * tries, in order, a one-argument setter, a list getter, a setter of several arguments and a
 * public field, each matched by name regardless of case. convert turns one string into the target
 * type, recursing for the number arguments of value classes. The static helpers are shared with
 * ModelObjectParser so that tags and attributes resolve properties alike, and documentPath, used
 * only by fileSource, is the only state.
 */
package com.ralvavan.dp.reader.parser;

import android.graphics.Path;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Reads the document's attribute values into the model: an attribute names a property of the
 * object its tag builds, as the object's getter and setter name it (case aside).
 * <ul>
 * <li>A property with a one-argument setter gets the value converted to the setter's type.</li>
 * <li>A list property (a getter of a List, no setter) gets the values of a ';'-separated list.</li>
 * <li>A setter of several arguments gets the ';'-separated parts of the value, one per argument;
 * missing last parts are null.</li>
 * <li>An object with public fields (and no setter) gets the field set.</li>
 * </ul>
 * Values: numbers, "true"/"false", enum constant names, "#RRGGBB" or "#AARRGGBB" colours for an
 * int; a file path relative to the document folder for a FileSource (a folder when it ends with
 * '/', a URL when it holds "://"); "locationType;location" for a ReaderLocation; space-separated
 * numbers for a type built from numbers (sizes, points, rects as "x y width height" for the
 * model's and "left top right bottom" for android's); "x y x y …" points for a Path.
 */
public class ModelValues {

    private final String documentPath;

    /**
     * @param documentPath the document folder file paths are relative to, or null to leave them
     *                     relative
     */
    public ModelValues(String documentPath) {
        this.documentPath = documentPath;
    }

    /**
     * @return values relative to the document the reader has open, if any.
     */
    public static ModelValues forOpenDocument() {
        // The path is read from the InputStreamFactory singleton when this is called, and the
        // instance keeps it.
        return new ModelValues(InputStreamFactory.getInstance().getDocumentPath());
    }

    public String getDocumentPath() {
        return documentPath;
    }

    /**
     * @return a resource of the document, with its absolute path when it is a file or folder of
     * a known document.
     */
    public FileSource fileSource(String path) {
        FileSource fileSource = new FileSource();
        fileSource.setRelativePath(path);
        // URLs are recognised first and get no absolute path, so a URL ending in '/' is not a
        // folder.
        if (path.contains("://")) {
            fileSource.setType(Constants.FileSourceType.URL);
            return fileSource;
        }
        if (path.endsWith("/")) {
            fileSource.setType(Constants.FileSourceType.Folder);
        }
        if (documentPath != null) {
            // E.g. documentPath "/docs/book" and "img/a.png" give "/docs/book" + separator +
            // "img/a.png".
            fileSource.setAbsoluteFilePath(documentPath + File.separator + path);
        }
        return fileSource;
    }

    /**
     * Sets every attribute but the given ones on the object.
     *
     * @throws IllegalArgumentException when an attribute names no property or holds a bad value
     */
    public void setAll(Object target, Attributes attributes, Collection<String> handled) {
        for (int i = 0; i < attributes.getLength(); i++) {
            // Local names are compared, so a prefixed attribute matches without its prefix; a null
            // handled collection sets every attribute.
            String name = attributes.getLocalName(i);
            if (handled == null || !handled.contains(name)) {
                set(target, name, attributes.getValue(i));
            }
        }
    }

    /**
     * Sets one property of the object.
     *
     * @throws IllegalArgumentException when the name is no property of the object or the value
     *                                  doesn't fit it
     */
    @SuppressWarnings("unchecked")
    public void set(Object target, String name, String value) {
        try {
            Method setter = findMethod(target.getClass(), "set" + name, 1);
            // A List-typed setter is skipped so list properties are appended to through the
            // getter, never replaced.
            if (setter != null && !List.class.isAssignableFrom(setter.getParameterTypes()[0])) {
                setter.invoke(target, convert(value, setter.getGenericParameterTypes()[0]));
                return;
            }
            Method getter = findMethod(target.getClass(), "get" + name, 0);
            if (getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
                List<Object> list = (List<Object>) getter.invoke(target);
                Type itemType = itemType(getter.getGenericReturnType());
                // E.g. "1;2;3" on a List<Integer> appends 1, 2 and 3 after any existing items; an
                // empty value gives one empty item, which fails for numbers.
                for (String item : value.split(";")) {
                    list.add(convert(item, itemType));
                }
                return;
            }
            // The first public set method of that name with two or more parameters is used, e.g.
            // "4;8" for (int, int) passes 4 and 8; extra parts are ignored and missing trailing
            // arguments stay null.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length > 1) {
                    Type[] types = method.getGenericParameterTypes();
                    String[] parts = value.split(";");
                    Object[] arguments = new Object[types.length];
                    for (int i = 0; i < types.length && i < parts.length; i++) {
                        arguments[i] = convert(parts[i], types[i]);
                    }
                    method.invoke(target, arguments);
                    return;
                }
            }
            for (Field field : target.getClass().getFields()) {
                if (field.getName().equalsIgnoreCase(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.set(target, convert(value, field.getGenericType()));
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Bad value for " + name + ": " + value, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't set " + name + " of " + target.getClass().getSimpleName(), e);
        }
        throw new IllegalArgumentException("No property " + name + " in " + target.getClass().getSimpleName());
    }

    /**
     * @return the public method of that name (case aside) and argument count, or null.
     */
    public static Method findMethod(Class<?> type, String name, int argumentCount) {
        // Parameter types are not compared; the first public method, inherited ones included, with
        // that name and count is returned.
        for (Method method : type.getMethods()) {
            if (method.getName().equalsIgnoreCase(name) && method.getParameterTypes().length == argumentCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * @return the type of a list's items.
     */
    public static Type itemType(Type listType) {
        // E.g. List<Size> gives Size; a raw List gives Object.class.
        return listType instanceof ParameterizedType ? ((ParameterizedType) listType).getActualTypeArguments()[0] : Object.class;
    }

    /**
     * @return the class a type stands for.
     */
    public static Class<?> rawType(Type type) {
        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    /**
     * @return whether a value of this type is written as one attribute value (else it is a tag).
     */
    public static boolean isValueType(Class<?> type) {
        // The last test makes any class with a public all-number constructor a value type, written
        // in one attribute or text instead of a child tag.
        return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == FileSource.class || type == Path.class
                || ReaderLocation.class.isAssignableFrom(type) || numbersConstructor(type, -1) != null;
    }

    /**
     * @return the value written in the text, as the given type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object convert(String value, Type type) {
        Class<?> cls = rawType(type);
        String trimmed = value.trim();
        // Strings keep their whitespace; every other type is parsed from the trimmed text.
        if (cls == String.class) {
            return value;
        } else if (cls == int.class || cls == Integer.class) {
            // A leading '#' marks a colour for Constants.parseColor; anything else must be a
            // decimal int.
            return trimmed.startsWith("#") ? Constants.parseColor(trimmed, 0) : Integer.parseInt(trimmed);
        } else if (cls == long.class || cls == Long.class) {
            return Long.parseLong(trimmed);
        } else if (cls == float.class || cls == Float.class) {
            return Float.parseFloat(trimmed);
        } else if (cls == double.class || cls == Double.class) {
            return Double.parseDouble(trimmed);
        } else if (cls == boolean.class || cls == Boolean.class) {
            return Constants.parseBoolean(trimmed);
        } else if (cls.isEnum()) {
            // The constant name must match exactly, case included, or valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<? extends Enum>) cls, trimmed);
        } else if (cls == FileSource.class) {
            return fileSource(trimmed);
        } else if (ReaderLocation.class.isAssignableFrom(cls)) {
            // Split at the first ';' only, so the location may itself hold ';'; with no ';' the
            // location is empty.
            String[] parts = value.split(";", 2);
            ReaderLocation location = ReaderLocation.createReaderLocation(parts[0]);
            location.setLocation(parts.length > 1 ? parts[1] : "");
            return location;
        } else if (cls == Path.class) {
            return path(numbers(trimmed));
        }
        // Otherwise the text's number count picks the constructor, e.g. "10 20 30 40" selects a
        // four-number one, and each part is converted to its primitive parameter type by
        // recursion.
        String[] numbers = numbers(trimmed);
        Constructor<?> constructor = numbersConstructor(cls, numbers.length);
        if (constructor == null) {
            throw new IllegalArgumentException("No value of type " + cls.getSimpleName());
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            arguments[i] = convert(numbers[i], types[i]);
        }
        try {
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't build " + cls.getSimpleName() + " of " + value, e);
        }
    }

    private static String[] numbers(String value) {
        // Whitespace, commas or both separate numbers, e.g. "1, 2 3" gives three parts; an empty
        // string gives none, which no constructor accepts.
        return value.length() == 0 ? new String[0] : value.split("[\\s,]+");
    }

    /**
     * @param count the argument count wanted, or -1 for any
     * @return a public constructor of the type taking only numbers (and at least one), or null.
     */
    private static Constructor<?> numbersConstructor(Class<?> type, int count) {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            // Zero-argument constructors are skipped so an ordinary bean class is not a value
            // type.
            if (types.length == 0 || (count >= 0 && types.length != count)) {
                continue;
            }
            boolean numbers = true;
            for (Class<?> argument : types) {
                // Only primitive int, long, float and double qualify; boxed types do not.
                numbers &= argument == int.class || argument == long.class || argument == float.class || argument == double.class;
            }
            if (numbers) {
                return constructor;
            }
        }
        return null;
    }

    private Path path(String[] numbers) {
        Path path = new Path();
        // Pairs are read as x, y, e.g. "0 0 10 0 10 10" gives moveTo(0,0), lineTo(10,0),
        // lineTo(10,10); an odd trailing number is ignored.
        for (int i = 0; i + 1 < numbers.length; i += 2) {
            float x = Float.parseFloat(numbers[i]);
            float y = Float.parseFloat(numbers[i + 1]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        return path;
    }
}
