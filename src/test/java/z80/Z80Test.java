package z80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NKC.Emulation;
import NKC.Trace;
import NKC.hardware.Z80_Frame;
import NKC.memory.Address;
import NKC.memory.IOSpace;
import NKC.memory.MemorySpace;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z80.impl.z80Analyzer;
import z80.impl.z80Disassembler;

class Z80Test {

	private MemorySpace m;
	private Z80A cpu;
	private final List<Integer> out = new ArrayList<>();

	// Port 0x10 records what is written to it and reads as 0x5A
	private Z80A load(int... code) {
		out.clear();
		m = new MemorySpace(64);
		// The whole 64K is RAM; the subroutine in runsProgramStepByStep stores through (IY-1) at
		// FFFFh.
		m.setRAM(0, 0xFFFF);
		for (int i = 0; i < code.length; i++) m.writeByte(i, code[i]);
		IOSpace io = new IOSpace(256);
		io.iohandlers[0x10] = new Address() {
			public int getByte(int addr) { return 0x5A; }
			public int getWord(int addr) { return 0; }
			public int getLong(int addr) { return 0; }
			// Synchronized because the emulator thread writes here while a test may hold the lock.
			public void setByte(int addr, int value) { synchronized (out) { out.add(value); } }
			public void setWord(int addr, int value) { }
			public void setLong(int addr, int value) { }
		};
		cpu = new Z80A(m, io);
		return cpu;
	}

	// Loads code behind LD SP,8000h and POP AF, which set A and F
	private Z80A prepare(int a, int f, int... code) {
		int[] prog = new int[code.length + 4];
		// prog[1] stays 0, giving LD SP,8000h; POP AF then takes F from 8000h and A from 8001h.
		prog[0] = 0x31; prog[2] = 0x80; prog[3] = 0xF1;
		System.arraycopy(code, 0, prog, 4, code.length);
		load(prog);
		m.writeByte(0x8000, f);
		m.writeByte(0x8001, a);
		return cpu;
	}

	// Runs the prepared code until PC leaves it
	private Z80A run(int a, int f, int... code) {
		prepare(a, f, code);
		// Stops once PC passes the four prefix bytes plus the code; the 100-step cap ends code
		// that never leaves.
		for (int n = 0; n < 100 && cpu.getPC() < code.length + 4; n++) cpu.execute();
		return cpu;
	}

	private void assertAF(int a, int f, Z80A z) {
		assertEquals(a, z.getRegA(), "A");
		assertEquals(f, z.getRegF(), "F");
	}

	@Test
	void runsProgramStepByStep() {
		load(0x31, 0x00, 0x80,		// 0000 LD SP,8000h
			0x21, 0x00, 0x01,		// 0003 LD HL,0100h
			0x11, 0x00, 0x02,		// 0006 LD DE,0200h
			0x01, 0x04, 0x00,		// 0009 LD BC,4
			0xED, 0xB0,				// 000C LDIR
			0xDD, 0x21, 0x00, 0x02,	// 000E LD IX,0200h
			0xDD, 0x7E, 0x01,		// 0012 LD A,(IX+1)
			0xDD, 0x86, 0x02,		// 0015 ADD A,(IX+2)
			0xCD, 0x30, 0x00,		// 0018 CALL 0030h
			0xD3, 0x10,				// 001B OUT (10h),A
			0x76);					// 001D HALT
		int[] sub = { 0x06, 0x03,	// 0030 LD B,3
			0x87,					// 0032 ADD A,A
			0x10, 0xFD,				// 0033 DJNZ 0032h
			0xE6, 0xF0,				// 0035 AND F0h
			0x0F,					// 0036 RRCA
			0x21, 0x34, 0x12,		// 0037 LD HL,1234h
			0x11, 0xDC, 0xFE,		// 003A LD DE,FEDCh
			0x19,					// 003D ADD HL,DE
			0xFD, 0x77, 0xFF,		// 003E LD (IY-1),A
			0xC9 };					// 0041 RET
		for (int i = 0; i < sub.length; i++) m.writeByte(0x30 + i, sub[i]);
		for (int i = 0; i < 4; i++) m.writeByte(0x100 + i, 0x11 * (i + 1));
		for (int i = 0; i < 4; i++) cpu.execute();
		assertEquals(0x0C, cpu.getPC());
		assertEquals(21, cpu.execute());		// LDIR stays on itself while BC is not 0
		assertEquals(0x0C, cpu.getPC());
		// LDIR takes 21 cycles per repeat and 16 on the last byte: BC 4 gives 21 + 21 + 21 + 16.
		assertEquals(21 + 21 + 16, cpu.execute() + cpu.execute() + cpu.execute());
		assertEquals(0x0E, cpu.getPC());
		assertEquals(0x44, m.readByte(0x203));
		assertEquals(0x0104, cpu.getRegH() << 8 | cpu.getRegL());
		cpu.execute();
		assertEquals(19, cpu.execute());
		// A = (201h) + (202h) = 22h + 33h = 55h.
		cpu.execute();
		assertEquals(0x55, cpu.getRegA());
		// A taken CALL costs 17 cycles, raises the call level and pushes two bytes below 8000h.
		assertEquals(17, cpu.execute());
		assertEquals(1, cpu.getCallLevel());
		assertEquals(0x7FFE, cpu.getRegSP());
		while (cpu.getPC() != 0x1B) cpu.execute();
		assertEquals(0, cpu.getCallLevel());
		// 55h doubled three times is A8h, AND F0h gives A0h, RRCA 50h; 1234h + FEDCh = 1110h
		assertEquals(0x50, cpu.getRegA());
		assertEquals(0x1110, cpu.getRegH() << 8 | cpu.getRegL());
		assertEquals(0x50, m.readByte(0xFFFF));
		assertEquals(11, cpu.execute());
		assertEquals(List.of(0x50), out);
		cpu.execute();
		assertEquals(4, cpu.execute());		// HALT repeats
		assertEquals(0x1D, cpu.getPC());
	}

	@Test
	void arithmeticFlags() {
		// F bits: S 80h, Z 40h, 5 20h, H 10h, 3 08h, P/V 04h, N 02h, C 01h.
		assertAF(0x80, 0x94, run(0x7F, 0x00, 0xC6, 0x01));			// ADD: S H V
		assertAF(0x00, 0x51, run(0xFF, 0x00, 0xC6, 0x01));			// ADD: Z H C
		assertAF(0x10, 0x10, run(0x0F, 0x01, 0xCE, 0x00));			// ADC with carry: H
		assertAF(0x7F, 0x3E, run(0x80, 0x00, 0xD6, 0x01));			// SUB: 5 H 3 V N
		assertAF(0xFF, 0xBB, run(0x00, 0x01, 0xDE, 0x00));			// SBC with carry: borrow
		assertAF(0x10, 0xBB, run(0x10, 0x00, 0xFE, 0x2A));			// CP: 5 and 3 from the operand
		assertAF(0x80, 0x95, run(0x7F, 0x01, 0x3C));				// INC keeps C
		assertAF(0xFF, 0xBA, run(0x00, 0x00, 0x3D));				// DEC
		assertAF(0x7F, 0x3E, run(0x80, 0x00, 0x3D));				// DEC: V
		// NEG of 80h stays 80h and sets S, V, N and C.
		assertAF(0x80, 0x87, run(0x80, 0x00, 0xED, 0x44));			// NEG 80h
		assertAF(0x5A, 0x9E, run(0x5A, 0x00, 0xEE, 0xFF, 0x2F));	// XOR FFh: S P; CPL keeps them, sets H N
		// ADD HL keeps S Z P/V; ADC HL and SBC HL set them from 16 bits
		assertEquals(0xD5, run(0, 0xC4, 0x21, 0xFF, 0xFF, 0x01, 0x01, 0x00, 0x09).getRegF());
		// 7FFFh + 0 + carry = 8000h: S, H and V.
		Z80A z = run(0, 0x01, 0x21, 0xFF, 0x7F, 0x11, 0x00, 0x00, 0xED, 0x5A);
		assertEquals(0x94, z.getRegF());
		assertEquals(0x80, z.getRegH());
		// 0 - 1 = FFFFh borrows: S, 5, H, 3, N and C.
		z = run(0, 0x00, 0x21, 0x00, 0x00, 0x11, 0x01, 0x00, 0xED, 0x52);
		assertEquals(0xBB, z.getRegF());
		assertEquals(0xFF, z.getRegL());
		// 1 - 1 = 0: of S, Z, P/V and C only Z is set.
		assertEquals(0x40, run(0, 0x00, 0x21, 0x01, 0x00, 0x11, 0x01, 0x00, 0xED, 0x52).getRegF() & 0xC5);
	}

	@Test
	void daaRotatesAndBits() {
		assertAF(0x42, 0x14, run(0x15, 0x00, 0xC6, 0x27, 0x27));	// 15 + 27 = 42
		assertAF(0x27, 0x26, run(0x42, 0x00, 0xD6, 0x15, 0x27));	// 42 - 15 = 27
		assertAF(0x00, 0x55, run(0x99, 0x00, 0xC6, 0x01, 0x27));	// 99 + 1 = 100
		assertAF(0x03, 0x01, run(0x81, 0x00, 0x07));				// RLCA
		assertAF(0x00, 0x41, run(0x01, 0x40, 0x1F));				// RRA keeps Z
		assertAF(0x01, 0x01, run(0x80, 0x01, 0xCB, 0x17));			// RL A
		assertAF(0xC0, 0x85, run(0x81, 0x00, 0xCB, 0x2F));			// SRA A
		assertAF(0x00, 0x45, run(0x01, 0x00, 0xCB, 0x3F));			// SRL A
		assertAF(0x80, 0x90, run(0x80, 0x00, 0xCB, 0x7F));			// BIT 7,A
		assertAF(0x80, 0x55, run(0x80, 0x01, 0xCB, 0x47));			// BIT 0,A keeps C
		assertAF(0x28, 0x38, run(0x28, 0x00, 0x3F, 0x37, 0x3F));	// CCF, SCF, CCF: H takes the old carry
		// RLD with (HL) = 34h: A 13h, (HL) 42h; RES 0 and SET 7 of (HL)
		run(0x12, 0x00, 0x21, 0x00, 0x90, 0x36, 0x34, 0xED, 0x6F);
		assertEquals(0x13, cpu.getRegA());
		assertEquals(0x42, m.readByte(0x9000));
		run(0, 0, 0x21, 0x00, 0x90, 0x36, 0x01, 0xCB, 0x86, 0xCB, 0xFE);
		assertEquals(0x80, m.readByte(0x9000));
	}

	@Test
	void blockCompareAndBlockIO() {
		// CPIR for 03h in 01 02 03 04: stops behind it with Z, and P/V as BC is still 1
		prepare(0x03, 0x00, 0x21, 0x00, 0x90, 0x01, 0x04, 0x00, 0xED, 0xB1);
		m.writeByte(0x9000, 1); m.writeByte(0x9001, 2); m.writeByte(0x9002, 3);
		for (int i = 0; i < 4; i++) cpu.execute();
		for (int i = 0; i < 3; i++) assertEquals(i < 2 ? 21 : 16, cpu.execute());
		assertEquals(0x03, cpu.getRegL());
		assertEquals(1, cpu.getRegC());
		// Masking with D7h drops bits 5 and 3; 46h is Z, P/V and N.
		assertEquals(0x46, cpu.getRegF() & 0xD7);
		// CPD with BC 1 and no match: P/V off, HL down
		assertEquals(0x02, run(0x10, 0x00, 0x21, 0x00, 0x90, 0x01, 0x01, 0x00, 0xED, 0xA9).getRegF() & 0xD7);
		assertEquals(0xFF, cpu.getRegL());
		// LDD moves one byte down
		run(0, 0, 0x21, 0x01, 0x90, 0x11, 0x01, 0xA0, 0x01, 0x02, 0x00, 0x36, 0x77, 0xED, 0xA8);
		assertEquals(0x77, m.readByte(0xA001));
		assertEquals(0x00, cpu.getRegE());
		assertEquals(0x04, cpu.getRegF() & 0x04);
		// OTIR sends three bytes to port 10h, INI reads one
		run(0, 0, 0x21, 0x00, 0x90, 0x01, 0x10, 0x03, 0xED, 0xB3, 0xED, 0xA2);
		assertEquals(List.of(0, 0, 0), out);
		assertEquals(0xFF, cpu.getRegB());
		assertEquals(0x5A, m.readByte(0x9003));
		run(0, 0, 0x01, 0x10, 0x01, 0xED, 0x78);						// IN A,(C)
		assertEquals(0x5A, cpu.getRegA());
		// 5Ah has four bits set, so even parity gives P/V, and bit 3 of the value shows in F.
		assertEquals(0x0C, cpu.getRegF());
	}

	@Test
	void callLevelFollowsTakenCallsAndReturns() {
		load(0x31, 0x00, 0x80,				// 0000 LD SP,8000h
			0xAF,							// 0003 XOR A (Z set)
			0xC4, 0x10, 0x00,				// 0004 CALL NZ not taken
			0xCC, 0x10, 0x00,				// 0007 CALL Z,0010h
			0xC9,							// 000A RET
			0x00, 0x00, 0x00, 0x00, 0x00,
			0xC0,							// 0010 RET NZ not taken
			0xFF,							// 0011 RST 38h
			0xC9);							// 0012 RET
		m.writeByte(0x38, 0xED);
		m.writeByte(0x39, 0x4D);			// 0038 RETI
		cpu.execute();
		cpu.execute();
		// An untaken CALL costs 10 cycles and leaves the level alone; an untaken RET below costs
		// 5.
		assertEquals(10, cpu.execute());
		assertEquals(0, cpu.getCallLevel());
		assertEquals(17, cpu.execute());
		assertEquals(1, cpu.getCallLevel());
		assertEquals(5, cpu.execute());
		assertEquals(1, cpu.getCallLevel());
		// RST counts as a call.
		cpu.execute();
		assertEquals(2, cpu.getCallLevel());
		assertEquals(0x38, cpu.getPC());
		// RETI costs 14 cycles and lowers the level like RET.
		assertEquals(14, cpu.execute());
		assertEquals(1, cpu.getCallLevel());
		assertEquals(0x12, cpu.getPC());
		cpu.execute();
		assertEquals(0x0A, cpu.getPC());
		// This RET pops the zero bytes at 8000h, so PC goes to 0.
		cpu.execute();						// RET at level 0 stays at 0
		assertEquals(0, cpu.getCallLevel());
		assertEquals(0, cpu.getPC());
		// LD SP, XOR A, the untaken and the taken CALL: level 1 again.
		for (int i = 0; i < 4; i++) cpu.execute();
		assertEquals(1, cpu.getCallLevel());
		cpu.reset();
		assertEquals(0, cpu.getCallLevel());
		assertEquals(0, cpu.getPC());
	}

	@Test
	void indexRegistersAndAlternateSet() {
		run(0x11, 0x00,
			0xDD, 0x21, 0x10, 0x90,			// LD IX,9010h
			0xFD, 0x21, 0x20, 0x90,			// LD IY,9020h
			0xDD, 0x36, 0xFE, 0x7F,			// LD (IX-2),7Fh
			0xDD, 0x34, 0xFE,				// INC (IX-2)
			0xFD, 0xCB, 0x05, 0xDE,			// SET 3,(IY+5)
			0xDD, 0x66, 0xFE,				// LD H,(IX-2)
			0xFD, 0x23,						// INC IY
			0x08, 0x3E, 0x22, 0xD9, 0x06, 0x33); // EX AF,AF'; LD A,22h; EXX; LD B,33h
		assertEquals(0x80, m.readByte(0x900E));
		assertEquals(0x08, m.readByte(0x9025));
		assertEquals(0x9010, cpu.getRegIX());
		assertEquals(0x9021, cpu.getRegIY());
		assertEquals(0x11, cpu.getRegAx());
		assertEquals(0x22, cpu.getRegA());
		// H got 80h before EXX, so it now sits in the alternate set.
		assertEquals(0x80, cpu.getRegHx());
		assertEquals(0x33, cpu.getRegB());
		// Timing: LD (IX+d),n 19, INC (IX+d) 23, SET b,(IY+d) 23, BIT b,(IX+d) 20
		load(0xDD, 0x36, 0x00, 0x01, 0xDD, 0x34, 0x00, 0xFD, 0xCB, 0x00, 0xDE, 0xDD, 0xCB, 0x00, 0x46);
		assertEquals(19 + 23 + 23 + 20, cpu.execute() + cpu.execute() + cpu.execute() + cpu.execute());
	}

	@Test
	void stepOverAndStepOutRunWholeSubroutines() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		load(0x31, 0x00, 0x80,		// 0000 LD SP,8000h
			0xCD, 0x10, 0x00,		// 0003 CALL 0010h
			0x76);					// 0006 HALT
		m.writeByte(0x10, 0x3C);	// 0010 INC A
		m.writeByte(0x11, 0x3C);	// 0011 INC A
		m.writeByte(0x12, 0xC9);	// 0012 RET
		Emulation emu = new Emulation(cpu, m, null, null);
		Trace trace = new Trace();
		emu.setTraceScreen(trace);
		// The first step covers LD SP; the second runs the whole subroutine.
		emu.singleStepOver();
		emu.singleStepOver();		// the call at level 0 as a whole
		assertEquals(0x06, cpu.getPC());
		assertEquals(0x01, cpu.getRegA());
		cpu.reset();
		emu.singleStepIn();
		emu.singleStepIn();
		emu.singleStepIn();
		emu.singleStepOut();		// from 0011h back behind the call
		assertEquals(0x06, cpu.getPC());
		assertEquals(0, cpu.getCallLevel());
		SwingUtilities.invokeAndWait(() -> emu.setTraceState(false));	// tracing off shows no trace window
		assertFalse(trace.isVisible());
		SwingUtilities.invokeAndWait(() -> new Emulation(cpu, m, null, null).setTraceState(false));	// nor needs one
		trace.dispose();
	}

	@Test
	void panelShowsRegisters() throws Exception {
		load(0x3E, 0x42, 0xDD, 0x21, 0x34, 0x12);	// LD A,42h; LD IX,1234h
		cpu.execute();
		cpu.execute();
		Z80_Frame frame = new Z80_Frame(cpu);
		frame.updateDisplay();
		JTextPane pane = (JTextPane) frame.getComponent(1);
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(text.contains("A = 0x42") && text.contains("IX = 0x1234") && text.contains("[0006] NOP"), text);
		// stopThread returns in time only if the refresh thread was started.
		assertTimeoutPreemptively(Duration.ofSeconds(5), frame::stopThread, "refresh never started");
	}

	@Test
	void panelFollowsRegistersAtTheSamePc() throws Exception {
		// JR FDh at 0002h lands on 0004h - 3 = 0001h.
		load(0x00, 0x1C, 0x18, 0xFD);	// 0000 NOP; 0001 INC E; JR 0001h
		cpu.execute();
		Z80_Frame frame = new Z80_Frame(cpu);
		frame.updateDisplay();
		cpu.execute();
		cpu.execute();					// back at 0001h, as at a breakpoint hit again
		frame.updateDisplay();
		JTextPane pane = (JTextPane) frame.getComponent(1);
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		// The second display is at the same PC but after INC E, so the text must follow the
		// register rather than keep the first one.
		assertTrue(text.contains("E = 0x01"), text);
	}

	@Test
	void stopEndsARunHeldInAPortWrite() throws Exception {
		load(0xD3, 0x10, 0x18, 0xFC);	// 0000 OUT (10h),A; JR 0000h
		Emulation emu = new Emulation(cpu, m, null, null);
		Thread stop = new Thread(emu::stopEmulation);
		Thread run = null;
		// Holding the lock on out makes the port write at 10h block, so the emulator thread is
		// caught mid-write; the loop spins until that thread shows as BLOCKED.
		synchronized (out) {			// the port write waits for the test
			emu.startEmulation();
			while (run == null) {
				run = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().equals("Z80Thread") && t.getState() == Thread.State.BLOCKED).findAny().orElse(null);
			}
			stop.start();
			// The stop call gets up to 100 ms while the write is held; leaving the block then lets
			// the write finish and the run end.
			stop.join(100);
		}
		run.join(2000);
		stop.join(2000);
		assertFalse(run.isAlive() || stop.isAlive());
	}

	@Test
	void disassemblerIndexOperands() {
		// In DD CB d op the displacement comes before the opcode; FEh is -2.
		load(0xDD, 0xCB, 0xFE, 0x46, 0xFD, 0x77, 0x05);	// BIT 0,(IX-2); LD (IY+5),A
		z80Disassembler d = new z80Disassembler(m);
		d.disassemble(0);
		assertEquals(4, d.getInstructionLength());
		assertEquals("bit 0,(ix-02)", d.shortFormat());
		d.disassemble(4);
		assertEquals("ld (iy+05),a", d.shortFormat());
	}

	@Test
	void analyzerListingLabelsEachJrTarget(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("NKCEmu/ROMS"));
		// 0000 nop; 0001 nop; 0002 jr 0000; 0004 djnz 0002; 0006 jr 0008; 0008 ret
		Files.write(home.resolve("NKCEmu/ROMS/T.BIN"), new byte[] { 0, 0, 0x18, (byte) 0xFC, 0x10, (byte) 0xFC, 0x18, 0, (byte) 0xC9 });
		String userHome = System.getProperty("user.home");
		// The analyzer finds its files through user.home; the finally restores it for other tests.
		System.setProperty("user.home", home.toString());
		try {
			z80Analyzer an = new z80Analyzer();
			an.loadFile(0, 8, 9, "T.BIN");
			File listing = home.resolve("T.ASM").toFile();
			an.saveOutput(listing);
			String text = Files.readString(listing.toPath());
			assertTrue(text.matches("(?s).*L0000:\n +nop.*L0002:\n +jr +L0000 .*djnz +L0002 .*jr +L0008 .*L0008:\n +ret.*"), text);
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
