/*
 * Connects a PROMER to the handler table as three byte ports at consecutive addresses from the
 * base. One Address object turns each byte access into a call on the card, chosen by its offset
 * from the base. Setting the two address ports before the data port is accessed selects the EPROM
 * cell.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the PROMER as data port at base, address low at base+1 and address high/control at base+2.
 */
public class PROMER_Driver implements MemoryHandler {

    protected final Address[] handlers;
    protected int baseAddress;
    protected PROMER device;

    public PROMER_Driver(PROMER device, Address[] hnd) {
        handlers = hnd;
        this.device = device;
    }

    @Override
    public void register(int base) {
        // The base is masked to the address space, and each access picks its port by its distance
        // from this value.
        this.baseAddress = base & MemorySpace.getAddrMask();
        // One handler serves all three ports; only byte accesses reach the card.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // Offset 0 reads the EPROM byte at the latched address and offset 1 reads the low
                // latch; anything else reads the control byte, and only offset 2 is registered.
                return switch (addr - baseAddress) {
                    case 0 -> device.readData();
                    case 1 -> device.getAddressLow();
                    default -> device.getControl();
                };
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                // Writes follow the same offsets: 0 programs the selected byte if the control byte
                // allows it, 1 latches the low address, 2 sets control.
                switch (addr - baseAddress) {
                    case 0 -> device.writeData(value);
                    case 1 -> device.setAddressLow(value);
                    default -> device.setControl(value);
                }
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
        // The table must have room up to base + 2.
        for (int i = 0; i < 3; i++) {
            handlers[baseAddress + i] = hw;
        }
    }

    @Override
    public String toString() {
        return "PROMER";
    }
}
