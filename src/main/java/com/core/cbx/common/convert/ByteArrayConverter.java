/*
 * Returns a byte array as it is and copies a BLOB's whole content into a new array.
 */
package com.core.cbx.common.convert;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * Gives the bytes of a byte array or a BLOB.
 */
public class ByteArrayConverter implements Converter<byte[]> {

    @Override
    public byte[] doConvert(Object value) {
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            try {
                Blob blob = (Blob) value;
                // JDBC counts BLOB positions from 1, so this reads from the first byte up to the
                // length.
                return blob.getBytes(1, (int) blob.length());
            } catch (SQLException e) {
                throw new IllegalArgumentException("Cannot read the BLOB", e);
            }
        }
        // Any other type ends here, and Converter's default method turns this into its default
        // value.
        throw new IllegalArgumentException("Not binary data: " + value.getClass().getName());
    }
}
