/*
 * Client kinds an upload request may come from, with case-insensitive name lookup.
 */
package com.raldanor.server.upload;

enum ClientType {
    Applet,
    FineUploader;

    /**
     * Falls back instead of throwing. For example, "fineuploader" gives FineUploader, while "html"
     * or null gives defaultType, because equalsIgnoreCase(null) is false.
     */
    static ClientType valueOfIgnoreCase(String valueOf, ClientType defaultType) {
        return valueOfIgnoreCase(ClientType.class, valueOf, defaultType);
    }

    /**
     * Strict variant: throws IllegalArgumentException naming the value and the enum class when no
     * constant matches.
     */
    private static <T extends Enum<T>> T valueOfIgnoreCase(
            Class<T> theEnum, String valueOf) {
        for (final T enumValue : theEnum.getEnumConstants()) {
            if (enumValue.name().equalsIgnoreCase(valueOf))
                return enumValue;
        }
        throw new IllegalArgumentException(String.format(
                "No enum value '%s' in Enum %s", valueOf, theEnum.getName()));
    }

    private static <T extends Enum<T>> T valueOfIgnoreCase(
            Class<T> theEnum, String valueOf, T defaultValue) {
        for (final T enumValue : theEnum.getEnumConstants()) {
            if (enumValue.name().equalsIgnoreCase(valueOf))
                return enumValue;
        }
        return defaultValue;
    }
}
