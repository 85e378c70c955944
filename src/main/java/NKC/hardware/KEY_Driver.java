package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the KEY as the data port at base and the DIL switch / strobe reset port at base+1.
 */
public class KEY_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected KEY device;

    public KEY_Driver(KEY device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        // The base is masked to the address space; the card takes this slot and the next.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // One handler serves both ports; only byte reads reach the card, writes are ignored.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // Any address other than base is taken as base+1, since only these two slots hold
                // this handler.
                return (addr == baseAddress) ? device.readData() : device.readDIL();
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) { }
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
        return "KEY";
    }
}
