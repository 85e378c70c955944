/*
 * Connects one CPU core to a memory space and an I/O space, maps peripheral cards onto base
 * addresses, and runs the core on a background thread whose class depends on the core type. Each
 * attach method stores its card, gives the card its base address and registers a driver, in the
 * I/O space when the CPU has ports and in the memory space when it does not. Running goes through
 * ensureThread and then startEmulation or stopEmulation, and reset composes all three. The
 * single-step methods run the core on the caller's thread and log each instruction to a trace
 * window before executing it.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.BANKBOOT_Driver;
import NKC.hardware.CAS;
import NKC.hardware.CAS_Driver;
import NKC.hardware.CENT;
import NKC.hardware.CENT_Driver;
import NKC.hardware.CPU_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.FLO2_Driver;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Driver;
import NKC.hardware.IOE;
import NKC.hardware.IOE_Driver;
import NKC.hardware.KEY;
import NKC.hardware.KEY_Driver;
import NKC.hardware.PROMER;
import NKC.hardware.PROMER_Driver;
import NKC.hardware.UHR;
import NKC.hardware.UHR_Driver;
import NKC.hardware.Z80_Thread;
import NKC.memory.IOSpace;
import NKC.memory.MemoryHandler;
import NKC.memory.MemorySpace;

import java.util.ArrayList;

import m68k.impl.m68kCore;

import z80.impl.z80Core;

public class Emulation {

    public final Controller controller;
    private final Cpu cpu;
    private final MemorySpace mem;
    /**
     * Used only for registering drivers when the CPU has ports, since it is not handed to the CPU
     * here.
     */
    private final IOSpace io;

    /**
     * Card fields stay null until their attach method runs, which is why reset checks each one for
     * null.
     */
    private BANKBOOT bankboot;
    private GDP64K gdp;
    private KEY key;
    private CAS cas;

    private PROMER promer;
    private FLO2 flo;
    private CENT cent;
    private UHR uhr;
    private IOE ioe;

    /**
     * Holds no duplicates when filled through addBreakpoint, and the same list instance is passed
     * to every CPU thread this class creates.
     */
    private final ArrayList<Integer> breakpoints;

    /**
     * Only one of the two thread fields is ever used, chosen by whether the CPU is an m68kCore or
     * a z80Core.
     */
    protected CPU_Thread m68k_thread;
    protected Z80_Thread z80_thread;

    private Trace trace;
	private boolean traceEnabled = true;

    public Emulation(Cpu cpu, MemorySpace mem, IOSpace ios, Controller control) {
        this.cpu = cpu;
        this.mem = mem;
        this.io = ios;
        this.controller = control;
        // Only the memory space is given to the CPU here, while the I/O space is kept for
        // registering drivers.
        this.cpu.setAddressSpace(mem);

        breakpoints = new ArrayList<Integer>();
        trace = null;
        z80_thread = null;
    }

    public void attachRAM(int startaddress, int endaddress) {
        mem.setRAM(startaddress, endaddress);
    }

    public void attachROM(int startaddress, int endaddress, String filename) {
        mem.setROM(startaddress, endaddress, filename);
    }

    public void attachBANKBOOT(BANKBOOT bankboot, int baseaddress) {
        this.bankboot = bankboot;
        bankboot.setBaseAddr(baseaddress);
        // The driver gets the same handler table it is registered in, which is the I/O handlers
        // for port-based CPUs and the main memory handlers otherwise.
        if ( cpu.hasPorts() ) {
            MemoryHandler bankdrv  =new BANKBOOT_Driver(this.bankboot,io.iohandlers);
            io.setIO(baseaddress, bankdrv);
        } else {
            MemoryHandler bankdrv  =new BANKBOOT_Driver(this.bankboot,mem.mainhandlers);
            mem.setIO(baseaddress, bankdrv);
        }
    }

    public void attachBANKBOOT(BANKBOOT bankboot) {
        // The one-argument overloads only delegate with a fixed base address, and the same pattern
        // repeats for every card below.
        attachBANKBOOT(bankboot, -56);
    }

    public BANKBOOT getBANKBOOT() {
        return bankboot;
    }

    public void attachGDP(GDP64K gdp, int baseaddress) {
        this.gdp = gdp;
        gdp.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler gdpdrv  =new GDP64K_Driver(this.gdp,io.iohandlers);
            io.setIO(baseaddress, gdpdrv);
        } else {
            MemoryHandler gdpdrv  =new GDP64K_Driver(this.gdp,mem.mainhandlers);
            mem.setIO(baseaddress, gdpdrv);
        }
    }

    public void attachGDP(GDP64K gdp) {
        attachGDP(gdp, -144);
    }

    public GDP64K getGDP() {
        return gdp;
    }

    public void attachKEY(KEY key, int baseaddress) {
        this.key = key;
        key.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler keydrv  =new KEY_Driver(this.key,io.iohandlers);
            io.setIO(baseaddress, keydrv);
        } else {
            MemoryHandler keydrv  =new KEY_Driver(this.key,mem.mainhandlers);
            mem.setIO(baseaddress, keydrv);
        }
    }

    public void attachKEY(KEY key) {
        attachKEY(key, -152);
    }

    public KEY getKEY() {
        return key;
    }

    public void attachCAS(CAS cas, int baseaddress) {
        this.cas = cas;
        cas.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler casdrv  =new CAS_Driver(this.cas,io.iohandlers);
            io.setIO(baseaddress, casdrv);
        } else {
            MemoryHandler casdrv  =new CAS_Driver(this.cas,mem.mainhandlers);
            mem.setIO(baseaddress, casdrv);
        }
    }

    public void attachCAS(CAS cas) {
        attachCAS(cas, -54);
    }

    public CAS getCAS() {
        return cas;
    }

    public void attachIOE(IOE ioe, int baseaddress) {
        this.ioe = ioe;
        ioe.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler ioedrv  =new IOE_Driver(this.ioe,io.iohandlers);
            io.setIO(baseaddress, ioedrv);
        } else {
            MemoryHandler ioedrv  =new IOE_Driver(this.ioe,mem.mainhandlers);
            mem.setIO(baseaddress, ioedrv);
        }
    }

    public void attachIOE(IOE ioe) {
        attachIOE(ioe, -208);
    }

    public IOE getIOE() {
        return ioe;
    }

    public void attachCENT(CENT cent, int baseaddress) {
        this.cent = cent;
        cent.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler centdrv  =new CENT_Driver(this.cent,io.iohandlers);
            io.setIO(baseaddress, centdrv);
        } else {
            MemoryHandler centdrv  =new CENT_Driver(this.cent,mem.mainhandlers);
            mem.setIO(baseaddress, centdrv);
        }
    }

    public void attachCENT(CENT cent) {
        attachCENT(cent, -184);
    }

    public CENT getCENT() {
        return cent;
    }

    public void attachPROMER(PROMER promer, int baseaddress) {
        this.promer = promer;
        promer.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler promerdrv  =new PROMER_Driver(this.promer,io.iohandlers);
            io.setIO(baseaddress, promerdrv);
        } else {
            MemoryHandler promerdrv  =new PROMER_Driver(this.promer,mem.mainhandlers);
            mem.setIO(baseaddress, promerdrv);
        }
    }

    public void attachPROMER(PROMER promer) {
        attachPROMER(promer, -128);
    }

    public PROMER getPROMER() {
        return promer;
    }

    public void attachFLO2(FLO2 flo, int baseaddress) {
        this.flo = flo;
        flo.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler flodrv  =new FLO2_Driver(this.flo,io.iohandlers);
            io.setIO(baseaddress, flodrv);
        } else {
            MemoryHandler flodrv  =new FLO2_Driver(this.flo,mem.mainhandlers);
            mem.setIO(baseaddress, flodrv);
        }
    }

    public void attachFLO2(FLO2 flo) {
        attachFLO2(flo, -64);
    }

    public FLO2 getFLO2() {
        return flo;
    }

    public void attachUHR(UHR uhr, int baseaddress) {
        this.uhr = uhr;
        uhr.setBaseAddr(baseaddress);
        if ( cpu.hasPorts() ) {
            MemoryHandler uhrdrv  =new UHR_Driver(this.uhr,io.iohandlers);
            io.setIO(baseaddress, uhrdrv);
        } else {
            MemoryHandler uhrdrv  =new UHR_Driver(this.uhr,mem.mainhandlers);
            mem.setIO(baseaddress, uhrdrv);
        }
    }

    public void attachUHR(UHR uhr) {
        attachUHR(uhr, -2);
    }

    public UHR getUHR() {
        return uhr;
    }

    /**
     * A Java thread cannot be started twice, so a TERMINATED thread is replaced by a new one built
     * on the same CPU and breakpoint list. For a core of neither type no thread is created.
     */
    private void ensureThread() {
        if (cpu instanceof m68kCore) {
        	if (m68k_thread == null)
        		m68k_thread = new CPU_Thread(cpu,breakpoints,this);
        	if ( m68k_thread.getState() == Thread.State.TERMINATED ) {
        		m68k_thread = new CPU_Thread(cpu,breakpoints,this);
        	}
        }
        if (cpu instanceof z80Core) {
        	if (z80_thread == null)
        		z80_thread = new Z80_Thread(cpu,breakpoints,this);
        	if ( z80_thread.getState() == Thread.State.TERMINATED ) {
        		z80_thread = new Z80_Thread(cpu,breakpoints,this);
        	}
        }
    }

    // Stop execution, reset hardware and processor, and restart execution
    public void reset() {
        // Called first so the thread field is non-null before isAlive is queried.
        ensureThread();
        // The emulation is restarted only if its thread was running before the reset (started and
        // not ended, also while it waits for a lock in a card); a stopped emulation stays stopped.
        boolean restart = true;
        if (cpu instanceof m68kCore) {
            restart = m68k_thread.isAlive();
        }
        if (cpu instanceof z80Core) {
            restart = z80_thread.isAlive();
        }

        // Blocks until the thread has terminated, so the cards and the CPU are not reset
        // underneath a running core.
        stopEmulation();

        // Only these five cards are reset, and the CPU is reset after them.
        if (bankboot != null)
            bankboot.reset();
        if (key != null)
            key.reset();
        if (cas != null)
            cas.reset();
        if (gdp != null)
            gdp.reset();
        if (promer != null)
            promer.reset();

        cpu.reset();

        if (restart) {
            // startEmulation calls ensureThread again, which replaces the thread just terminated
            // with a fresh NEW one that can be started.
            startEmulation();
        }
    }

    public void startEmulation() {
    	this.ensureThread();
    	
        // Only a NEW thread is started, because start on a running or terminated thread throws
        // IllegalThreadStateException, so repeated calls while running do nothing. The CPU's
        // current frequency is copied into the thread at each start.
        if ( (cpu instanceof m68kCore) && m68k_thread.getState() == Thread.State.NEW ) {
        	m68k_thread.setFrequency(cpu.getFrequency());
            m68k_thread.start();
        }
        if ( (cpu instanceof z80Core) && z80_thread.getState() == Thread.State.NEW ) {
        	z80_thread.setFrequency(cpu.getFrequency());
            z80_thread.start();
        }
    }

    public void stopEmulation() {
        if ( (cpu instanceof m68kCore) ) {
            // When no thread was ever created, stopping only prints a message.
            if ( m68k_thread == null ) {
                System.out.println("68000 THREAD IS NOT RUNNING");
                return;
            }
            if ( m68k_thread.isAlive() ) {
                // After asking the thread to end, the caller spins until the state becomes
                // TERMINATED, so this call does not return until the thread is done.
                m68k_thread.terminate();
                while ( m68k_thread.getState() != Thread.State.TERMINATED );
            }
        }
        if ( (cpu instanceof z80Core) ) {
            if ( z80_thread == null ) {
                System.out.println("Z80 THREAD IS NOT RUNNING");
                return;
            }
            if ( z80_thread.isAlive() ) {
                z80_thread.terminate();
                while ( z80_thread.getState() != Thread.State.TERMINATED );
            }
        }
    }

    public void singleStepIn() {
    	if ( traceEnabled )
    		logInstruction();
        // Logging happens before execute, so the trace shows the instruction about to run rather
        // than the one just run.
        cpu.execute();
    }

    /**
     * Executes at least one instruction. Stops when the call level falls below the starting level;
     * at call level 0 only one instruction is run.
     */
    public void singleStepOut() {
        // Example: starting at level 2, a call raises the level to 3 and the loop continues, and a
        // return to 1 stops it. At level 0 the condition is false after the first pass.
        int level = cpu.getCallLevel();
        int newlevel;
        // Run until the current subroutine has returned
        do {
        	if ( traceEnabled )
        		logInstruction();
            cpu.execute();
            newlevel = cpu.getCallLevel();
        } while (level > 0 && newlevel >= level);
    }

	/**
	 * Example: at level 1 a call instruction raises the level to 2, and the loop runs the whole
	 * subroutine until the level is back to 1. A plain instruction, or a return to a lower level,
	 * stops after a single step.
	 */
	public void singleStepOver() {
		int level = cpu.getCallLevel();
	
		// Runs until the level returns to the starting level, stepping over any call.
		do {
			if ( traceEnabled )
				logInstruction();
			cpu.execute();
		} while (cpu.getCallLevel() > level);
	}

	/**
	 * Chooses whether logged lines are formatted with the current call level or without it.
	 */
	private boolean indentLog = true;
	public void setLogIndentation(boolean indent) {
		indentLog = indent;
	}
	
	public void startTrace() {
		// A window is created only when none exists and tracing is on. The window is then placed
		// at a fixed position and size, x 2000, width 600 and height 1400.
		if ((trace == null) & traceEnabled)
			trace = new Trace();
		trace.setBounds(2000, 0, 600, 1400);
		trace.setVisible(true);
	}

	public void setTraceScreen(Trace logger) {
		// A window supplied here is the one startTrace shows, instead of creating its own.
		trace = logger;
	}
	
	public void setTraceState(boolean state) {
		traceEnabled = state;
		// Only switching tracing on opens the trace window; switching it off leaves it as it is.
		if (state)
			startTrace();
	}
	
    public void logInstruction() {
    	if ((trace == null) && traceEnabled)
    		startTrace();
        int pc = cpu.getPC();
        int lv = cpu.getCallLevel();
        String inst;
        // The CPU panel's refresh thread uses the same disassembler
        synchronized (cpu) {
            // formatInstruction takes no address and formats what disassemble just decoded, so
            // both calls must stay inside the same lock.
            cpu.disassemble(pc);
            if ( indentLog )
            	inst = cpu.formatInstruction(lv);
            else
            	inst = cpu.formatInstruction();	
        }
        // Every logged line is uppercased.
        trace.log(inst.toUpperCase());
    }

    public void addBreakpoint(int address) {
    	// The int is boxed to an Integer, so contains compares values.
    	if (!breakpoints.contains(address))
    		breakpoints.add(address);
    }

    public void removeBreakpoint(int address) {
    	if (breakpoints.contains(address))
    		breakpoints.remove(Integer.valueOf(address));
    }

    public void removeBreakpoints() {
        breakpoints.clear();
    }

    /**
     * Patches go straight to the memory space through mem.patchByte.
     */
    public void patchByte(int address, int value) {
        mem.patchByte(address, value);
    }

    public void patchWord(int address, int value) {
        mem.patchWord(address, value);
    }
    
    public void patchNOP(int address) {
        // Writes one 16-bit word of 0x4E71, the 68000 NOP opcode.
        patchWord(address, 0x4e71);
    }
    
    public void patchNOP(int address, int count) {
    	// Writes count NOP words at 2-byte steps, so address 0x1000 with count 3 patches 0x1000,
    	// 0x1002 and 0x1004. A count of zero or less writes nothing.
    	for (int i = 0; i < count; i++) {
            patchWord(address, 0x4e71);
            address += 2;
    	}
	}

    public void patchString(int address, String str) {
        char ch;

        // Each character is written as its int value to its own byte address. No terminator is
        // added, and an empty string writes nothing.
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            patchByte(address, ch);
            address++;
        }
    }

}
