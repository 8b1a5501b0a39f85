package com.privitra;

/**
 * KeyEntry
 * <p/>
 * Used to refer to an entry in the KeyMap object: a unicode character mapped
 * to a key code and the modifier keys that must be held.
 */
public final class KeyEntry {

    public char             key;
    public int              code;
    public boolean          shift;
    public boolean          ctrl;
    public boolean          alt;

    protected KeyEntry() {
        this.code = 0;
        this.shift = false;
        this.ctrl = false;
        this.alt = false;
    }

    /**
     * Create a new KeyEntry from a line of a keymap file.
     * <p/>
     * <pre>
     *     [unicode character] [key code in hex] [modifiers]
     * </pre>
     * <p/>
     * Modifiers are bit flags: 1 shift, 2 ctrl, 4 alt.
     * 
     * @param line a line from a keymap file.
     */
    public KeyEntry(String line) {
        // Line layout: the character at index 0, one separator, the hex code, then the last space
        // and the decimal flags.
        this.key = line.charAt(0);

        int last_space_index = line.lastIndexOf(' ');
        // For example, "A 1e 1" gives code 0x1e = 30 with shift. A line with no space throws
        // StringIndexOutOfBoundsException.
        this.code = Integer.parseInt(line.substring(2, last_space_index), 16);

        int flags = Integer.parseInt(line.substring(last_space_index + 1));
        this.shift = (flags & 1) != 0;
        this.ctrl = (flags & 2) != 0;
        this.alt = (flags & 4) != 0;
    }

}
