package NKC.memory;

/**
 * An address with nothing behind it: writes are ignored, reads give the idle bus (all bits set).
 */
public class TypeNONE implements MemoryHandler, Address {

    private final Address[] handlers;

    public TypeNONE(Address[] handlers) {
        this.handlers = handlers;
    }

    @Override
    public void register(int base) {
        // Only this one slot; having no state, the same instance can be registered on many bases.
        handlers[base] = this;
    }

    @Override
    public int getByte(int addr) {
        return 0xff;
    }

    @Override
    public int getWord(int addr) {
        // A word read gives only 16 bits set; the upper half stays 0.
        return 0xffff;
    }

    @Override
    public int getLong(int addr) {
        // All 32 bits set, which is -1 as an int.
        return 0xffffffff;
    }

    @Override
    public void setByte(int addr, int value) {
    }

    @Override
    public void setWord(int addr, int value) {
    }

    @Override
    public void setLong(int addr, int value) {
    }

    @Override
    public String toString() {
        return "NONE";
    }
}
