/*
 * Registers one Address handler at both base and base+1 in the shared handler table, and the
 * handler chooses the port by comparing the address with base.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the CENT as the data latch at base and the strobe (write) / status (read) port at base+1.
 */
public class CENT_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected CENT device;

    public CENT_Driver(CENT device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        this.baseAddress = base & MemorySpace.getAddrMask();
        // One handler serves both ports; only byte accesses reach the card.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // Reading the data port hands back the latched byte, so the program can read back
                // what it last wrote.
                return (addr == baseAddress) ? device.getData() : device.readStatus();
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                // A write to base only latches the value. Any byte written to base+1 strobes, and
                // the written value is ignored.
                if (addr == baseAddress) {
                    device.setData(value);
                } else {
                    device.strobe();
                }
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
        handlers[baseAddress] = hw;
        handlers[baseAddress + 1] = hw;
    }

    @Override
    public String toString() {
        return "CENT";
    }
}
