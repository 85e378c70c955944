package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;

/**
 * TODO skeleton, filled in under its issue.
 */
public class KEY implements Hardware {

    private final Controller controller;
    private int baseaddr;

    public KEY(Controller control) {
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

    public void storeNewKey(int key) {
    }

    public void setDIL(int value) {
    }
}
