/*
 * Turns JSON into a SHA-256 hex digest of one canonical text, so equal documents hash the same
 * however their files were laid out. json walks the element recursively through write, which sorts
 * object keys, keeps array order, and hands numbers to number and decimal and strings to string.
 * sha256 then hashes the finished text as UTF-8. The class keeps no state, so every call is
 * independent.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * SHA-256 digests of text and of JSON in one canonical form, so that the same JSON gives the same
 * digest on the client and the server, whatever key order or spacing its file used.
 *
 * <p>The canonical form is the text Python writes with
 * {@code json.dumps(value, sort_keys=True, separators=(",", ":"))}: no whitespace, object keys
 * sorted, arrays in their own order, integers as written ({@code 16}), other numbers as the
 * shortest decimal that reads back the same double ({@code 1.0}, {@code 0.5}, {@code 1e-05}), and
 * every character outside printable ASCII escaped. The {@code recipe_hashes} of a profile can
 * therefore be computed with that one line of Python.
 */
public final class ProfileDigests {
    private ProfileDigests() {
    }

    /**
     * Digest of the canonical form of the element. Example: {@code {"b": 1, "a": [true, 0.50]}}
     * hashes the text {@code {"a":[true,0.5],"b":1}}.
     */
    public static String json(JsonElement element) {
        // The whole canonical text is built in memory first and hashed in one call, so nothing is
        // hashed until the walk has finished.
        StringBuilder out = new StringBuilder();
        write(element, out);
        return sha256(out.toString());
    }

    /** Lower-case hexadecimal SHA-256 of the UTF-8 bytes: always 64 characters. */
    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static void write(JsonElement element, StringBuilder out) {
        // A missing element (Java null) is written like JSON null.
        if (element == null || element.isJsonNull()) {
            out.append("null");
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            List<String> keys = new ArrayList<>(object.keySet());
            // A null comparator means natural String order, which compares char values one by one,
            // so "B" sorts before "a".
            keys.sort(null);
            out.append('{');
            for (int index = 0; index < keys.size(); index++) {
                if (index > 0) out.append(',');
                string(keys.get(index), out);
                out.append(':');
                // Each value is written recursively, so nested objects are sorted at every depth.
                write(object.get(keys.get(index)), out);
            }
            out.append('}');
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            out.append('[');
            for (int index = 0; index < array.size(); index++) {
                if (index > 0) out.append(',');
                write(array.get(index), out);
            }
            out.append(']');
        } else {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                // StringBuilder appends a boolean as the literal true or false, the same spelling
                // JSON uses.
                out.append(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // getAsString gives the number's text as parsed, so number decides the spelling;
                // 0.50 reaches number as "0.50" and leaves as "0.5".
                out.append(number(primitive.getAsString()));
            } else {
                string(primitive.getAsString(), out);
            }
        }
    }

    /**
     * A number written without point or exponent is an integer and keeps its digits ("-0" reads
     * 0); any other is read as a double and written as Python's repr writes it. Text neither can
     * read (NaN, Infinity) is kept as it is, as Python writes those too.
     */
    private static String number(String text) {
        try {
            // Only the absence of a point and an exponent marks an integer, so "1e2" goes the
            // double way and is written 100.0.
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                // BigInteger keeps any number of digits, so a large integer is not rounded through
                // a double; "-0" comes out as "0".
                return new BigInteger(text).toString();
            }
            return decimal(Double.parseDouble(text));
        } catch (NumberFormatException unreadable) {
            // BigInteger throws on "NaN" and "Infinity", which have no point or exponent, so they
            // reach this branch and keep their text.
            return text;
        }
    }

    /**
     * Python's float repr: the shortest digits that read back the same double (Java's
     * Double.toString gives the same digits), fixed notation with at least one decimal while the
     * point lies between 4 places left of the first digit and 16 right of it, else d.ddde±XX.
     * Examples: 100.0, 0.5, 0.0001, 1e-05, 1e+16, -0.0.
     */
    private static String decimal(double value) {
        if (Double.isNaN(value)) return "NaN";
        if (Double.isInfinite(value)) return value > 0 ? "Infinity" : "-Infinity";
        // The raw sign bit is read because -0.0 == 0.0, and a plain comparison would drop the
        // minus from negative zero.
        String sign = (Double.doubleToRawLongBits(value) < 0) ? "-" : "";
        if (value == 0.0D) return sign + "0.0";
        // Going through Double.toString gives the shortest digits, and stripping zeros leaves only
        // the significant ones. Example: 100.0 becomes 1E+2, so digits "1" with scale -2.
        BigDecimal exact = new BigDecimal(Double.toString(Math.abs(value))).stripTrailingZeros();
        String digits = exact.unscaledValue().toString();
        // The point sits decimalPoint places after the first digit: 0.5 has digits "5" and 0,
        // 100.0 has "1" and 3, 0.00001 has "1" and -4.
        int decimalPoint = digits.length() - exact.scale();
        StringBuilder out = new StringBuilder(sign);
        // Exponent form is used from 1e-05 downwards and from 1e+16 upwards. Example: 1e16 has
        // decimalPoint 17, and 1e-05 has decimalPoint -4, so exponent -5.
        if (decimalPoint <= -4 || decimalPoint > 16) {
            out.append(digits.charAt(0));
            // A single digit gets no point in exponent form, so 1e16 is written 1e+16, not
            // 1.0e+16.
            if (digits.length() > 1) out.append('.').append(digits, 1, digits.length());
            int exponent = decimalPoint - 1;
            out.append('e').append(exponent < 0 ? '-' : '+');
            String magnitude = Integer.toString(Math.abs(exponent));
            // The exponent always has at least two digits, so -5 is written e-05.
            if (magnitude.length() < 2) out.append('0');
            out.append(magnitude);
        } else if (decimalPoint <= 0) {
            // Example: 0.0001 has digits "1" and decimalPoint -3, giving "0." then three zeros
            // then "1".
            out.append("0.").append("0".repeat(-decimalPoint)).append(digits);
        } else if (decimalPoint < digits.length()) {
            // Example: 1.5 has digits "15" and decimalPoint 1, so the point goes after the first
            // digit.
            out.append(digits, 0, decimalPoint).append('.').append(digits, decimalPoint, digits.length());
        } else {
            // Example: 100.0 has digits "1" and decimalPoint 3: two zeros pad up to the point,
            // then ".0" is added.
            out.append(digits).append("0".repeat(decimalPoint - digits.length())).append(".0");
        }
        return out.toString();
    }

    /**
     * Quotes a string as Python does with ensure_ascii: the quote, the backslash and \b \f \n \r \t
     * get their short escapes; every other character below a space or above a tilde becomes a
     * four-digit lower-case unicode escape, e.g. é becomes {@code \\u00e9}.
     */
    private static void string(String text, StringBuilder out) {
        out.append('"');
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // The range test also escapes DEL (0x7f), the one ASCII character above the
                    // tilde.
                    if (character < 0x20 || character > 0x7e) {
                        out.append(String.format("\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        out.append('"');
    }
}
