package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.time.LocalDateTime;

/**
 * Clock card giving the program the host's current date and time as BCD registers.
 */
public class UHR implements Hardware {

    private final Controller controller;
    private int baseaddr;
    private int register;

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
        register = 0;
    }

    protected int getRegister() {
        return register;
    }

    protected void setRegister(int index) {
        // Kept to one byte; an index above 5 stays selected and reads 0.
        register = index & 0xFF;
    }

    // Registers: 0 seconds, 1 minutes, 2 hours, 3 day, 4 month, 5 year (two digits); others read 0.
    protected int readValue() {
        // The host clock is read on each access, so seconds then minutes read in turn can straddle
        // a change of minute.
        LocalDateTime now = LocalDateTime.now();
        int value = switch (register) {
            case 0 -> now.getSecond();
            case 1 -> now.getMinute();
            case 2 -> now.getHour();
            case 3 -> now.getDayOfMonth();
            case 4 -> now.getMonthValue();
            case 5 -> now.getYear() % 100;
            default -> 0;
        };
        // Two BCD digits: 59 gives 0x59. Every value here is below 100, so the tens fit in the
        // high nibble.
        return ((value / 10) << 4) | (value % 10);
    }
}
