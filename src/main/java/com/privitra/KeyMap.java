package com.privitra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Maps characters to key entries.
 */
public final class KeyMap {

    private Hashtable entries;

    public KeyMap() {
        this.entries = new Hashtable();
    }

    /**
     * Retrieve a keyentry for a unicode character.
     * 
     * @return a KeyEntry matching the supplied character.
     */
    public final KeyEntry get(char key) {
        // The char is boxed as a Character key. null is returned for unmapped characters.
        return (KeyEntry) this.entries.get(key);
    }

    /**
     * Load a keymap from a stream, one keyentry per line. Lines shorter than
     * five characters are skipped; space and tab are always mapped to code 57.
     * 
     * @param inputstream resource stream to load keymap from.
     * @see KeyEntry#KeyEntry(String)
     */
    public final void load(InputStream inputstream) {
        // Previous entries are dropped. Within one file, a later line for the same character
        // replaces an earlier one.
        this.entries.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.length() >= 5) {
                    KeyEntry entry = new KeyEntry(line);
                    entries.put(entry.key, entry);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read error stops loading but keeps the lines read so far, and space and tab
                // are still added.
                break;
            }
        }
        // These are added after the file, so they override any file entry for space or tab.
        KeyEntry entry = new KeyEntry();
        entry.key = ' ';
        entry.code = 57;
        entries.put(' ', entry);
        KeyEntry entry1 = new KeyEntry();
        entry1.key = '\t';
        entry1.code = 57;
        entries.put('\t', entry1);
    }
}
