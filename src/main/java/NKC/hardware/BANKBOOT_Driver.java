package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the BANKBOOT port: any byte written to it switches the boot ROM overlay off.
 */
public class BANKBOOT_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected BANKBOOT device;

    public BANKBOOT_Driver(BANKBOOT device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        // The base is wrapped into the address space by the mask before it indexes handlers.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // Reads give the idle bus; only byte writes reach the card.
        handlers[baseAddress] = new Address() {
            @Override
            public int getByte(int addr) { return 0xFF; }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                // The written value is ignored, so any byte written turns the overlay off.
                device.disable();
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
    }

    @Override
    public String toString() {
        return "BANKBOOT";
    }
}
