package m68k.impl;

/**
 * Operand size of a 68000 instruction.
 */
public enum Size {
    BYTE(1, 0xff, 0x80, ".b"),
    WORD(2, 0xffff, 0x8000, ".w"),
    /**
     * As ints, LONG's mask 0xffffffff is -1 and its msb 0x80000000 is Integer.MIN_VALUE.
     */
    LONG(4, 0xffffffff, 0x80000000, ".l");

    private final int bytes;
    private final int mask;
    private final int msb;
    private final String ext;

    Size(int bytes, int mask, int msb, String ext) {
        this.bytes = bytes;
        this.mask = mask;
        this.msb = msb;
        this.ext = ext;
    }

    public int byteCount() {
        return bytes;
    }

    public int mask() {
        return mask;
    }

    public int msb() {
        return msb;
    }

    /** The mnemonic suffix: ".b", ".w" or ".l". */
    public String ext() {
        return ext;
    }

    /** The value cut to this size, sign-extended to 32 bits. */
    public int signExtend(int value) {
        switch (this) {
            // The casts keep the low bits and copy the top one: 0x1FF as BYTE gives -1, 0x7FFF as
            // WORD gives 32767.
            case BYTE: return (byte) value;
            case WORD: return (short) value;
            default:   return value;
        }
    }

    /** Size field 00/01/10 of the common instruction encoding; 11 (not a size) gives null. */
    public static Size fromEncoding(int bits) {
        // Only the low two bits count, so callers pass opcode >> 6 without masking.
        switch (bits & 3) {
            case 0: return BYTE;
            case 1: return WORD;
            case 2: return LONG;
            default: return null;
        }
    }
}
