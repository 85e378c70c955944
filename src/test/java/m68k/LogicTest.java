/*
 * Checks the logical instructions, the immediate forms that write CCR or SR, and the disassembler,
 * using cpu and step from ArithmeticTest. Each cpu call refills the shared memory space, loads the
 * program at 0x1000 and starts in supervisor mode with SSP 0x8000.
 */
package m68k;

import static m68k.ArithmeticTest.*;
import static m68k.impl.m68kCpu.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import m68k.impl.m68kCore;
import org.junit.jupiter.api.Test;

class LogicTest {

	@Test
	void andOrEorNot() {
		// and.w d0,(a0); ori.b #$80,d1; eor.l d2,d3; not.w d4
		m68kCore cpu = cpu(0xC150, 0x0001, 0x0080, 0xB583, 0x4644);
		cpu.setDataRegisterLong(0, 0x0FF0);
		cpu.setAddrRegisterLong(0, 0x2000);
		m.writeWord(0x2000, 0xF0F0);
		cpu.setDataRegisterLong(1, 0x12345601);
		cpu.setDataRegisterLong(2, 0x55AA);
		cpu.setDataRegisterLong(3, 0x55AA);
		cpu.setDataRegisterLong(4, 0x1234FFFF);
		// X, V and C are set beforehand so each step shows V and C cleared while X is kept.
		cpu.setCCRegister(X_FLAG | V_FLAG | C_FLAG);
		step(cpu, X_FLAG);
		assertEquals(0x00F0, m.readWord(0x2000));
		step(cpu, X_FLAG | N_FLAG);
		assertEquals(0x12345681, cpu.getDataRegisterLong(1));
		step(cpu, X_FLAG | Z_FLAG);
		assertEquals(0, cpu.getDataRegisterLong(3));
		step(cpu, X_FLAG | Z_FLAG);
		assertEquals(0x12340000, cpu.getDataRegisterLong(4));
	}

	@Test
	void statusRegisterForms() {
		// ori #$1f,ccr; andi #$f8ff,sr; eori #$2000,sr; ori #$0700,sr in user mode
		m68kCore cpu = cpu(0x003C, 0x001F, 0x027C, 0xF8FF, 0x0A7C, 0x2000, 0x007C, 0x0700);
		// Vector 8 (privilege violation) points to 0x3000.
		m.writeLong(8 * 4, 0x3000);
		cpu.execute();
		assertEquals(0x271F, cpu.getSR());
		cpu.execute();
		assertEquals(0x201F, cpu.getSR());
		cpu.execute();
		// eori #$2000 clears the S bit, so the following ori to SR runs in user mode and traps.
		assertEquals(0x001F, cpu.getSR());
		cpu.execute();
		assertEquals(0x3000, cpu.getPC());
		// The pushed PC is the address of the faulting fourth instruction, 0x1000 + 3 × 4.
		assertEquals(0x1000 + 12, m.readLong(0x7FFC));
	}

	@Test
	void disassemblyAndIllegalForms() {
		int[] program = {0xD081, 0x5258, 0x0403, 0x0010, 0xE548, 0x0811, 0x0003, 0x027C, 0x0700, 0xC308, 0xC1C1, 0xC150};
		String[] text = {"add.l d1,d0", "addq.w #1,(a0)+", "subi.b #$10,d3", "lsl.w #2,d0", "btst #3,(a1)", "andi #$0700,sr",
			"abcd -(a0),-(a1)", "muls d1,d0", "and.w d0,(a0)"};
		m68kCore cpu = cpu(program);
		int address = 0x1000;
		for (String expected : text) {
			cpu.disassemble(address);
			assertEquals(expected, cpu.shortFormat());
			// Advancing by the decoded size steps over extension words: 12 words hold 9
			// instructions.
			address += cpu.getInstructionAt(address).disassemble(address, m.readWord(address)).size();
		}
		// addq.b #1,a0; and.l a0,d0; btst #1,#2; cmpi.w #1,(pc); bfextu (a0); neg.w a0 stay illegal
		for (int opcode : new int[] {0x5208, 0xC088, 0x083C, 0x0C7A, 0xE9D0, 0x4448}) {
			// A null from getInstructionFor means the opcode has no decoder.
			assertNull(cpu.getInstructionFor(opcode), Integer.toHexString(opcode));
		}
	}
}
