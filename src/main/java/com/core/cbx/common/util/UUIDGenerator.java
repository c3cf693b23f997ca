package com.core.cbx.common.util;

import java.util.UUID;

/**
 * Generates record ids: a random UUID as 32 hexadecimal digits.
 */
public final class UUIDGenerator {

    private UUIDGenerator() {
    }

    public static String getUUID() {
        // Removing the four hyphens turns 36 characters into 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
