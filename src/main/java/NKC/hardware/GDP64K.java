package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;

/**
 * TODO skeleton, filled in under its issue.
 */
public class GDP64K implements Hardware {

    private final Controller controller;
    private int baseaddr;

    public GDP64K(Controller control) {
        controller = control;
    }

    @Override
    public void setBaseAddr(int addr) {
        baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return baseaddr;
    }

    @Override
    public void reset() {
    }

    public static int[] regs = new int[16];

    public void setReadBaseOverride(int base) {
    }

    public int readGDP64Page() {
        return 0;
    }

    public void vblStart() {
    }

    public void vblEnd() {
    }

    public boolean loadFont(String name) {
        return true;
    }

    public int readGDP64Reg0() {
        return regs[0x0];
    }

    public int readGDP64Reg1() {
        return regs[0x1];
    }

    public int readGDP64Reg2() {
        return regs[0x2];
    }

    public int readGDP64Reg3() {
        return regs[0x3];
    }

    public int readGDP64Reg4() {
        return regs[0x4];
    }

    public int readGDP64Reg5() {
        return regs[0x5];
    }

    public int readGDP64Reg6() {
        return regs[0x6];
    }

    public int readGDP64Reg7() {
        return regs[0x7];
    }

    public int readGDP64Reg8() {
        return regs[0x8];
    }

    public int readGDP64Reg9() {
        return regs[0x9];
    }

    public int readGDP64RegA() {
        return regs[0xA];
    }

    public int readGDP64RegB() {
        return regs[0xB];
    }

    public int readGDP64RegC() {
        return regs[0xC];
    }

    public int readGDP64RegD() {
        return regs[0xD];
    }

    public int readGDP64RegE() {
        return regs[0xE];
    }

    public int readGDP64RegF() {
        return regs[0xF];
    }

}
