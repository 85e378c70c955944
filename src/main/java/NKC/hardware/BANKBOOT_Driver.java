package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * TODO skeleton, filled in under its issue.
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
        this.baseAddress = base & MemorySpace.getAddrMask();
    }

    @Override
    public String toString() {
        return "BANKBOOT";
    }
}
