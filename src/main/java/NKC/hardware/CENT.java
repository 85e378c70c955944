package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;

/**
 * TODO skeleton, filled in under its issue.
 */
public class CENT implements Hardware {

    private final Controller controller;
    private int baseaddr;

    public CENT(Controller control) {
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

    public int getBufferSize() {
        return 0;
    }

    public void saveText(File file) {
    }

    public void clearBuffer() {
    }

    public void printBuffer() {
    }
}
