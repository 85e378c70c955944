package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the UHR as the register index port at base and the BCD value port at base+1.
 */
public class UHR_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected UHR device;

    public UHR_Driver(UHR device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        this.baseAddress = base & MemorySpace.getAddrMask();
        // One handler serves both ports; the host clock cannot be set, so value writes are ignored.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // The index port reads back the selected register; base+1 gives its BCD value.
                return (addr == baseAddress) ? device.getRegister() : device.readValue();
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                // Only the index port takes writes; a write to base+1 changes nothing.
                if (addr == baseAddress) {
                    device.setRegister(value);
                }
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
        // Two slots from the masked base: index, then value.
        handlers[baseAddress] = hw;
        handlers[baseAddress + 1] = hw;
    }

    @Override
    public String toString() {
        return "UHR";
    }
}
