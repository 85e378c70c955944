package NKC.memory;

import java.nio.ByteBuffer;

/**
 * Read-only memory backed by a buffer indexed by the (masked) address; writes are ignored. Word and
 * long reads wrap at the end of the buffer.
 */
public class TypeROM implements MemoryHandler, Address {

    protected final Address[] handlers;
    protected final ByteBuffer buffer;

    public TypeROM(Address[] handlers, ByteBuffer buffer) {
        this.handlers = handlers;
        this.buffer = buffer;
    }

    @Override
    public void register(int base) {
        // Takes one slot; the same instance serves every base it is registered on.
        handlers[base] = this;
    }

    @Override
    public int getByte(int addr) {
        // & 0xff gives 0..255, not a sign-extended byte. addr must not be negative, or % gives a
        // negative index.
        return buffer.get(addr % buffer.capacity()) & 0xff;
    }

    @Override
    public int getWord(int addr) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234. Read at the last byte, the second byte comes
        // from index 0.
        return (getByte(addr) << 8) | getByte(addr + 1);
    }

    @Override
    public int getLong(int addr) {
        // The first word lands in bits 31-16, so a long may read as a negative int.
        return (getWord(addr) << 16) | getWord(addr + 2);
    }

    /**
     * Writes are ignored here; TypeRAM overrides all three.
     */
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
        return "ROM";
    }
}
