/*
 * Declares a store of byte arrays keyed by strings, with put and get.
 */
package app.codec.internal;

public interface KeyValueStore {

    void put(String key, byte[] value);
    byte[] get(String key);
}
