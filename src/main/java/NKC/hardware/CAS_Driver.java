package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the CAS as the data port at base and the status port at base+1.
 */
public class CAS_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected CAS device;

    public CAS_Driver(CAS device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        // The base is wrapped into the address space by the mask.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // One handler serves both ports; writes to the status port (UART mode words) are ignored.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // Any address but base is base+1, the status port. A data read consumes a byte and
                // advances the tape, while status reads change nothing.
                return (addr == baseAddress) ? device.readData() : device.readStatus();
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                if (addr == baseAddress) {
                    device.writeData(value);
                }
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
        handlers[baseAddress] = hw;
        // Both ports share the one handler, which tells them apart by addr.
        handlers[baseAddress + 1] = hw;
    }

    @Override
    public String toString() {
        return "CAS";
    }
}
