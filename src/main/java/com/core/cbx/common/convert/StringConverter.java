/*
 * Turns a CLOB into its full text and any other value into its toString, keeping null as null.
 */
package com.core.cbx.common.convert;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * Gives the text of a value; a CLOB is read whole.
 */
public class StringConverter implements Converter<String> {

    @Override
    public String doConvert(Object value) {
        if (value instanceof Clob) {
            // The reader is closed on every path, and a read failure becomes an
            // IllegalArgumentException.
            try (Reader reader = ((Clob) value).getCharacterStream()) {
                return IOUtils.toString(reader);
            } catch (SQLException | IOException e) {
                throw new IllegalArgumentException("Cannot read the CLOB", e);
            }
        }
        return value == null ? null : value.toString();
    }
}
