package NKC.memory;

/**
 * Handler of one byte address or port. A word or long access reaches only the handler of its first
 * address; words and longs are big-endian.
 */
public interface Address {

    /**
     * addr is the full address, not an offset; handlers on several slots compare it with their
     * base.
     */
    int getByte(int addr);
    int getWord(int addr);
    int getLong(int addr);

    void setByte(int addr, int value);
    void setWord(int addr, int value);
    void setLong(int addr, int value);
}
