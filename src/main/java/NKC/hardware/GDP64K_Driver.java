/*
 * Installs 17 handlers, one for each GDP64K register plus one for the page register, each holding
 * its own index r. Reads of registers come straight from the static GDP64K.regs array. Writes go
 * through writeRegister, so a write to register 0 runs a command instead of being stored.
 */
package NKC.hardware;

import NKC.memory.Address;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

/**
 * Maps the GDP64K's 16 registers to base..base+15 and its page register to base-0x10, byte-wide.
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

        // reg -1 is the page register (port 0x60 below the registers at 0x70)
        for (int reg = -1; reg < 16; reg++) {
            // Copied into a final local because the anonymous Address class can only capture
            // effectively final variables, and the loop variable changes.
            final int r = reg;
            // The index is masked, so a base below 0x10 wraps the page register to the top of the
            // address space instead of going negative.
            handlers[(baseAddress + (r < 0 ? -0x10 : r)) & MemorySpace.getAddrMask()] = new Address() {

                @Override
                public int getByte(int addr) {
                    // Register 0 reads as the status (READY and VBL bits) because command writes
                    // never store into regs[0].
                    return r < 0 ? device.readGDP64Page() : GDP64K.regs[r];
                }

                @Override
                public int getWord(int addr) {
                    return 0;
                }

                @Override
                public int getLong(int addr) {
                    return 0;
                }

                @Override
                public void setByte(int addr, int value) {
                    if (r < 0) {
                        device.writeGDP64Page(value);
                    } else {
                        device.writeRegister(r, value);
                    }
                }

                @Override
                public void setWord(int addr, int value) {
                }

                @Override
                public void setLong(int addr, int value) {
                }
            };
        }
    }

    @Override
    public String toString() {
        return "GDP64K";
    }
}
