/*
 * Passes disable and reset requests straight to the shared MemorySpace, which does the work, and
 * otherwise only stores a base address that callers can read or replace.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;
import NKC.memory.MemorySpace;

public class BANKBOOT implements Hardware {

    public static final long DEFAULT_ADDR = 0xFFFFFFFFFFFFFFC8L;
    public static final int  MIN_ADDR     = 0x0000;
    public static final int  MAX_ADDR     = 0x7FFF;

    private final Controller  controller;
    private final MemorySpace memory;
    private       int         baseaddr;


    public BANKBOOT (Controller control, MemorySpace mem) {
        controller = control;
        memory =  mem;
        // 0xFFFFFFFF is int -1, which widens to long -1, so the AND keeps every bit and the cast
        // keeps the low 32: baseaddr starts as 0xFFFFFFC8.
        this.baseaddr = (int) (DEFAULT_ADDR & 0xFFFFFFFF);
    }


    public void disable () {
        memory.deactivateBANKBOOT();
    }


    @Override
    public void setBaseAddr (int addr) {
        baseaddr = addr;
    }


    @Override
    public int getBaseAddr () {
        return baseaddr;
    }


    @Override
    public void reset () {
        memory.resetBANKBOOT();
    }
}
