package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * TODO skeleton, filled in under its issue.
 */
public class FLO2_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected FLO2 device;

    public FLO2_Driver(FLO2 device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        this.baseAddress = base & MemorySpace.getAddrMask();
    }

    @Override
    public String toString() {
        return "FLO2";
    }
}
