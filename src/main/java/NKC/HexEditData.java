package NKC;

/**
 * Nibble store of the hex editor: one entry of 0..15 per nibble, two per byte, high nibble first.
 */
public class HexEditData {

    private final byte[] nibbles;
    private int size;

    /**
     * The capacity is fixed; size counts the appended nibbles.
     */
    public HexEditData(int capacity) {
        nibbles = new byte[capacity];
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        return nibbles[index];
    }

    public void put(int index, int value) {
        // Only the low 4 bits are kept, so a full byte value stores its low nibble.
        nibbles[index] = (byte)(value & 0x0F);
    }

    /**
     * Appending beyond the fixed capacity throws ArrayIndexOutOfBoundsException.
     */
    public void append(int value) {
        put(size++, value);
    }
}
