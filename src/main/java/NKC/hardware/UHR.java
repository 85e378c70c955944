package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;

/**
 * TODO skeleton, filled in under its issue.
 */
public class UHR implements Hardware {

    private final Controller controller;
    private int baseaddr;

    public UHR(Controller control) {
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

}
