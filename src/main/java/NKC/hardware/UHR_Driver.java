package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * TODO skeleton, filled in under its issue.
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
    }

    @Override
    public String toString() {
        return "UHR";
    }
}
