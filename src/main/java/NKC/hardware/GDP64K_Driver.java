package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * TODO skeleton, filled in under its issue.
 */
public class GDP64K_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected GDP64K device;

    public GDP64K_Driver(GDP64K device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        this.baseAddress = base & MemorySpace.getAddrMask();
    }

    @Override
    public String toString() {
        return "GDP64K";
    }
}
