/*
 * Pairs an integer type tag with a byte array held by reference; neither can be replaced after
 * construction.
 */
package app.codec;

public final class Chunk {

    public Chunk(int type, byte[] data) {
        this.data = null;
        this.type = 0;
        this.type = type;
        this.data = data;
    }

    public final int getType() {
        return type;
    }

    public final byte[] getData() {
        return data;
    }

    private byte[] data;
    private int type;
}
