/*
 * Converts configuration values to a requested type by reflection. The static block indexes every
 * one-parameter declared method by "source class name_return class name". convert picks the entry
 * matching the value's runtime class and the target, and casts values already of the target type
 * directly. A new conversion needs only a static one-argument method with the right parameter and
 * return types; its name plays no part in the lookup.
 */
package com.renratro.android.lib.common.configuration;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods to convert an undetermined object to the specified class type.
 */
public final class ConfigurationValueConverter {

    private static final Map<String, Method> sConverters = new HashMap<>();
    private static Set<String> sFalseWords = new HashSet<>();
    private static Set<String> sTrueWords = new HashSet<>();

    static {
        for (Method methodInfo : ConfigurationValueConverter.class.getDeclaredMethods()) {
            Class<?>[] paramTypes = methodInfo.getParameterTypes();
            if (paramTypes.length != 1) {
                continue;
            }

            Class<?> returnType = methodInfo.getReturnType();
            // Converters are keyed by "<source type>_<target type>"
            sConverters.put(String.format("%s_%s", paramTypes[0].getName(), returnType.getName()), methodInfo);
        }

        // Entries are lower case because String_Boolean lowercases its input before looking it up.
        sFalseWords.addAll(Arrays.asList("0", "false", "off", "disable", "disabled"));
        sTrueWords.addAll(Arrays.asList("1", "true", "on", "enable", "enabled"));
    }

    private ConfigurationValueConverter() {

    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }

        // For example, a Boolean asked for as Boolean returns here unchanged. A primitive target
        // such as boolean.class is never assignable from a boxed class, so it goes on to the
        // converter lookup.
        if (type.isAssignableFrom(value.getClass())) {
            return type.cast(value);
        }

        // Tracing convert("Enabled", Boolean.class): the key is
        // "java.lang.String_java.lang.Boolean", which selects String_Boolean, and that returns
        // true. A pair with no method, such as Double to Integer, fails below.
        String key = value.getClass().getName() + "_" + type.getName();
        Method method = sConverters.get(key);
        if (method == null) {
            String errorMessage = String.format(
                    "Cannot convert \"%s\" from %s to %s. Requested converter does not exist.",
                    value.toString(),
                    value.getClass().getName(),
                    type.getName()
            );
            throw new UnsupportedOperationException(errorMessage);
        }

        try {
            // The first argument is ignored for static methods. Exceptions thrown by the converter
            // arrive wrapped and are rethrown as RuntimeException below.
            return (T) method.invoke(type, value);
        } catch (Exception ex) {
            throw new RuntimeException("Cannot convert from " + value.getClass().getName() + " to " + type.getName() + ". Conversion failed with " + ex.getMessage(), ex);
        }
    }

    public static Double BigDecimal_Double(BigDecimal value) {
        return value.doubleValue();
    }

    public static BigDecimal Double_BigDecimal(Double value) {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new BigDecimal(value);
    }

    public static Integer Boolean_Integer(Boolean value) {
        return value ? 1 : 0;
    }

    public static String Boolean_String(Boolean value) {
        return value.toString();
    }

    public static Boolean Integer_Boolean(Integer value) {
        // Any nonzero value, including negatives, maps to true.
        return value == 0 ? false : true;
    }

    public static String Integer_String(Integer value) {
        return value.toString();
    }

    public static Long Integer_Long(Integer value) {
        return value.longValue();
    }

    public static Long long_Long(long value) {
        return value;
    }

    public static long Long_long(Long value) {
        return value;
    }

    public static Integer Long_Integer(Long value) {
        // intValue keeps only the low 32 bits, so 4294967297L becomes 1.
        return value.intValue();
    }

    public static String Long_String(Long value) {
        return String.valueOf(value);
    }

    public static boolean String_boolean(String value) {
        return String_Boolean(value);
    }

    public static Boolean String_Boolean(String value) {
        if (value != null) {
            // Locale.US keeps lowercasing independent of the device locale. Words in neither set,
            // such as "yes", fall through to the exception.
            if (sFalseWords.contains(value.toLowerCase(Locale.US))) {
                return false;
            } else if (sTrueWords.contains(value.toLowerCase(Locale.US))) {
                return true;
            }
        }

        throw new IllegalArgumentException(String.format("Cannot convert %s to boolean", value));
    }

    public static long String_long(String value) {
        return String_Long(value);
    }

    public static Long String_Long(String value) {
        return Long.parseLong(value);
    }

    public static int String_int(String value) {
        return String_Integer(value);
    }

    public static Integer String_Integer(String value) {
        // Text outside the int range, such as "3000000000", throws NumberFormatException rather
        // than wrapping.
        return Integer.parseInt(value);
    }

    public static float String_float(String value) {
        return String_Float(value);
    }

    public static Float String_Float(String value) {
        return Float.parseFloat(value);
    }

    public static double String_double(String value) {
        return String_Double(value);
    }

    public static Double String_Double(String value) {
        return Double.parseDouble(value);
    }
}
