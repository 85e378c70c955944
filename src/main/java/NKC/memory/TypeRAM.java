/*
 * Writable variant of the buffer-backed memory: reads come from TypeROM, and writes go big-endian
 * into the same buffer, wrapped at its capacity.
 */
package NKC.memory;

import java.nio.ByteBuffer;

/**
 * Read-write memory backed by a buffer indexed by the (masked) address.
 */
public class TypeRAM extends TypeROM {

    public TypeRAM(Address[] handlers, ByteBuffer buffer) {
        super(handlers, buffer);
    }

    @Override
    public void setByte(int addr, int value) {
        buffer.put(addr % buffer.capacity(), (byte) value);
    }

    @Override
    public void setWord(int addr, int value) {
        // setWord(0x100, 0x1234) puts 0x12 at 0x100 and 0x34 at 0x101; the byte cast drops the
        // upper bits.
        setByte(addr, value >> 8);
        setByte(addr + 1, value);
    }

    @Override
    public void setLong(int addr, int value) {
        setWord(addr, value >> 16);
        setWord(addr + 2, value);
    }

    @Override
    public String toString() {
        return "RAM";
    }
}
