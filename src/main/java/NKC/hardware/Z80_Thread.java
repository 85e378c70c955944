package NKC.hardware;

import NKC.Cpu;
import NKC.Emulation;

import java.util.ArrayList;

/**
 * This is the "CPU" that executes the machine code of the NKC.
 * It is just a thread wrapper for the CPU class.
 * All "fetch-decode-execute" operation are done by the CPU class.
 * <p>
 * It's main task is to control the timing (with regard to
 * frequency and CPU clocks).
 */
public final class Z80_Thread extends Thread {
    private final Cpu cpu;
    private final Emulation emu;
    private final ArrayList<Integer> breakpoints;
    private volatile boolean running = true;
    private int duration;

    /**
     * Constructor; sets the required objects
     *
     * @param cpu CPU to be controlled by the thread
     * @param bp  list with breakpoints
     * @param emu emulation object for breakpoint handling and logging
     */
    public Z80_Thread(Cpu cpu, ArrayList<Integer> bp, Emulation emu) {
        this.cpu = cpu;
        this.emu = emu;
        breakpoints = bp;
        setName("Z80Thread");
        setPriority(Thread.NORM_PRIORITY);
        setFrequency(cpu.getFrequency());
    }

    /**
     * Terminates execution of the CPU and terminates the thread.
     */
    public void terminate() {
        running = false;
    }

    /**
     * Sets the frequency and finds the duration of a CPU clock in ns.
     *
     * @param frequency CPU frequency in Hz
     */
    public void setFrequency(int frequency) {
        // Nanoseconds per clock, e.g. 4 MHz gives 250 ns; integer division truncates and a
        // frequency of 0 throws.
        duration = 1000000000 / frequency;
    }

    /**
     * A loop that executes the next operation
     * and maintains the required timing.
     * It terminates when either the thread is terminated or a breakpoint
     * is detected.
     */
    @Override
    public void run() {
        int inst = 0;
        long clocks = 0;
        long st = System.nanoTime();
        int pc = cpu.getPC();

        while (running) {
            // The instruction at a breakpoint is still executed once after the breakpoint is
            // handled, then the loop stops without adding delay for it.
            if (breakpoints.contains(pc)) {
                emu.controller.doBreakpoint();
                emu.controller.showTrace(true);
                emu.logInstruction();
                clocks += cpu.execute();
                pc = cpu.getPC();
                break;
            } else {
                clocks += cpu.execute();
                // Spins until real time catches up with the emulated clock count, measured from
                // the start, so short delays do not accumulate drift.
                while (System.nanoTime() < (st + clocks * duration)) { /* wait */ }
                inst++;
                pc = cpu.getPC();
            }
        }
        long en = System.nanoTime();
        long us = (en - st) / 1000;
        // Effective clock rate, e.g. 4000000 clocks in 1000000 µs gives 4000000 Hz; 0 for a run
        // under one microsecond.
        long hz = us > 0 ? 1000000 * clocks / us : 0;
        System.out.println(inst + " Instructions: " + us + " µs, " + clocks + " clocks, " + hz + " Hz, akt PC = " + Integer.toHexString(pc).toUpperCase());
    } // run
} // Z80_Thread
