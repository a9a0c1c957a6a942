package com.dalsaza.mediaserver;

/**
 * Plain holder with public, mutable fields; nothing is copied or null-checked.
 */
public final class KeyValue {

    /** The key. */
    public String key;

    /** The value. */
    public String value;

    /**
     * Instantiates a new key value.
     *
     * @param key   the key
     * @param code  the code
     * @param value the value
     */
    public KeyValue(final String key, final String code, final String value) {
        this.key = key;
        this.value = value;
    }

}
