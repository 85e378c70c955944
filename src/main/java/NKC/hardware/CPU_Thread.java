/*
 * Runs the CPU in a loop at its rated speed: after each instruction it busy-waits until real time
 * reaches the clocks used so far times the length of one clock. When the PC reaches a listed
 * breakpoint, it informs the controller, shows the trace, logs, executes that one instruction and
 * leaves the loop, then prints timing figures. terminate ends the loop from another thread through
 * the volatile flag.
 */
package NKC.hardware;

import NKC.Cpu;
import NKC.Emulation;

import java.util.ArrayList;

public final class CPU_Thread extends Thread {

    private final Cpu       cpu;
    private final Emulation emu;
    private final ArrayList<Integer> breakpoints;
    private volatile boolean running = true;
    private       int       duration; // length of 1 clock in nanoseconds


    public CPU_Thread (Cpu cpu, ArrayList<Integer> bp, Emulation emu) {
        this.cpu = cpu;
        this.emu = emu;
        this.breakpoints = bp;
        this.setName("CPUThread");
        this.setPriority(Thread.NORM_PRIORITY);
        setFrequency (cpu.getFrequency());
    }


    public void terminate () {
        running = false;
    }


    public void setFrequency (int Hz) {
        // Whole nanoseconds per clock: 8000000 Hz gives 125.
        duration = 1000000000 / Hz;
    }


    @Override
    public void run () {
        int  inst = 0;
        long clocks = 0;
        long st = System.nanoTime();
        int pc = cpu.getPC();

        while (true == running) {
            if (!breakpoints.contains (pc)) {
                clocks += cpu.execute();
                // For example, after 1000 clocks at 125 ns each, it waits until 125 µs after the
                // start.
                while (System.nanoTime() < st + (clocks * duration)) {}
                ++inst;
                pc = cpu.getPC();
            }
            else {
                emu.controller.doBreakpoint();
                emu.controller.showTrace (true);
                emu.logInstruction();
                clocks += cpu.execute();
                pc = cpu.getPC();
                break;
            }
        }

        long en = System.nanoTime();
        long us = (en-st) / 1000;
        // Measured rate in clocks per microsecond times 10^6; a run shorter than 1 µs counts as 1 µs.
        long Hz = (clocks * 1000000) / Math.max(us, 1);
        System.out.println (inst + " Instructions: "
            + us + " µs, " + clocks + " clocks, " + Hz + " Hz, akt PC = "
            + Integer.toHexString (pc).toUpperCase());
    }
}
