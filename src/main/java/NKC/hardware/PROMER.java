package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;

/**
 * TODO skeleton, filled in under its issue.
 */
public class PROMER implements Hardware {

    private final Controller controller;
    private int baseaddr;

    public PROMER(Controller control) {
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

    public void eraseEPROM() {
    }

    public void loadEPROM(File file) {
    }

    public void saveEPROM(File file) {
    }
}
