package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Text helpers.
 */
public final class CharacterUtil {

    private CharacterUtil() {
    }

    /**
     * Escapes the five characters that XML reserves; null gives null.
     */
    public static String encodeXML(String text) {
        if (text == null) {
            return null;
        }
        // This is only the starting size; each escape makes the text longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each character is looked at once, so an escape is never escaped again: "&lt;" gives
            // "&amp;lt;".
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Puts an underscore before each capital letter after the first character, e.g.
     * "fileContent" gives "file_Content".
     */
    public static String separateWordsByCapitalLetterWithUnderscore(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 4);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // i > 0 keeps a leading capital without an underscore, and each capital gets its own:
            // "fileID" gives "file_I_D".
            if (i > 0 && Character.isUpperCase(c)) {
                sb.append('_');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits on the separator and trims each item; empty items are dropped and null gives an
     * empty list.
     */
    public static List<String> splitToArrayList(String text, String separator) {
        List<String> result = new ArrayList<String>();
        // Each character of the separator splits on its own, so ", " splits on commas and on
        // spaces. Adjacent separators give no empty items.
        for (String item : StringUtils.split(StringUtils.defaultString(text), separator)) {
            // Items made only of whitespace are dropped too.
            if (StringUtils.isNotBlank(item)) {
                result.add(item.trim());
            }
        }
        return result;
    }
}
