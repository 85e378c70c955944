/*
 * Registers one handler for five consecutive ports, and the address offset from base picks the
 * FLO2 register. Offset 0 is two registers in one: reading it returns the status, while writing it
 * issues a command. Offsets 1 to 3 pass straight through to track, sector and data.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the FLO2 as the controller's command/status, track, sector and data registers at base to
 * base+3 and the drive latch at base+4.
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
        // One handler serves all five ports; only byte accesses reach the card.
        Address hw = new Address() {
            @Override
            public int getByte(int addr) {
                // Only offsets 0 to 4 are registered, so the default arm serves offset 4, the
                // drive latch.
                return switch (addr - baseAddress) {
                    case 0 -> device.readSTATUS();
                    case 1 -> device.getTrack();
                    case 2 -> device.getSector();
                    // Masked so the CPU sees a value from 0 to 255, whatever width getData
                    // returns.
                    case 3 -> device.getData() & 0xFF;
                    default -> device.getLatch();
                };
            }
            @Override
            public int getWord(int addr) { return 0; }
            @Override
            public int getLong(int addr) { return 0; }
            @Override
            public void setByte(int addr, int value) {
                switch (addr - baseAddress) {
                    // Command and data values are masked to a byte here; track, sector and latch
                    // values are passed to FLO2 as written.
                    case 0 -> device.writeCOMMAND(value & 0xFF);
                    case 1 -> device.setTrack(value);
                    case 2 -> device.setSector(value);
                    case 3 -> device.setData(value & 0xFF);
                    default -> device.setLatch(value);
                }
            }
            @Override
            public void setWord(int addr, int value) { }
            @Override
            public void setLong(int addr, int value) { }
        };
        for (int i = 0; i < 5; i++) {
            handlers[baseAddress + i] = hw;
        }
    }

    @Override
    public String toString() {
        return "FLO2";
    }
}
