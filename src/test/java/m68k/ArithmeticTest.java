package m68k;

import static m68k.impl.m68kCpu.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.memory.MemorySpace;
import m68k.impl.m68kCore;
import org.junit.jupiter.api.Test;

class ArithmeticTest {

	/**
	 * Static and shared with LogicTest and ShiftBitTest through the static import; each test
	 * writes the memory it checks.
	 */
	static final MemorySpace m = new MemorySpace(64);

	/** A 68008 on 64 KB RAM in supervisor mode (SSP 0x8000), with the program at 0x1000 and PC there. */
	static m68kCore cpu(int... program) {
		m.setRAM(0, 0xFFFF);
		for (int i = 0; i < program.length; i++) {
			m.writeWord(0x1000 + 2 * i, program[i]);
		}
		m68kCore cpu = new m68kCore(68008);
		cpu.setAddressSpace(m);
		// Supervisor mode with interrupt mask 7, so A7 is the SSP set on the next line.
		cpu.setSR(0x2700);
		cpu.setAddrRegisterLong(7, 0x8000);
		cpu.setPC(0x1000);
		return cpu;
	}

	/** Runs one instruction, then checks the CCR. */
	static void step(m68kCore cpu, int ccr) {
		cpu.execute();
		// The PC printed is the address after the instruction that set the CCR.
		assertEquals(ccr, cpu.getCCRegister(), "CCR after the instruction before " + Integer.toHexString(cpu.getPC()));
	}

	@Test
	void addForms() {
		// add.l d3,d1; addx.l d2,d0; addq.w #1,(a0)+; adda.w d4,a1
		m68kCore cpu = cpu(0xD283, 0xD182, 0x5258, 0xD2C4);
		cpu.setDataRegisterLong(1, 0xFFFFFFFF);
		cpu.setDataRegisterLong(3, 2);
		cpu.setDataRegisterLong(0, 0xFFFFFFFF);
		cpu.setAddrRegisterLong(0, 0x2000);
		m.writeWord(0x2000, 0x7FFF);
		cpu.setAddrRegisterLong(1, 0x10000);
		cpu.setDataRegisterLong(4, 0xFFFF);
		// $FFFFFFFF + 2 wraps to 1 with a carry, giving X and C.
		step(cpu, X_FLAG | C_FLAG);
		assertEquals(1, cpu.getDataRegisterLong(1));
		// a zero result leaves Z clear
		step(cpu, X_FLAG | C_FLAG);
		assertEquals(0, cpu.getDataRegisterLong(0));
		// $7FFF + 1 = $8000, which sets N and V and clears X and C.
		step(cpu, N_FLAG | V_FLAG);
		assertEquals(0x8000, m.readWord(0x2000) & 0xFFFF);
		assertEquals(0x2002, cpu.getAddrRegisterLong(0));
		// sign-extended word, flags untouched
		step(cpu, N_FLAG | V_FLAG);
		assertEquals(0xFFFF, cpu.getAddrRegisterLong(1));
	}

	@Test
	void subCompareNegate() {
		// subi.b #$10,d3; subx.b -(a0),-(a1); cmp.w d0,d1; cmpm.b (a0)+,(a1)+; cmpa.w d6,a2; neg.l d5
		m68kCore cpu = cpu(0x0403, 0x0010, 0x9308, 0xB240, 0xB308, 0xB4C6, 0x4485);
		cpu.setDataRegisterLong(3, 0x105);
		cpu.setAddrRegisterLong(0, 0x2002);
		cpu.setAddrRegisterLong(1, 0x2012);
		m.writeByte(0x2001, 0x01);
		m.writeByte(0x2011, 0x00);
		cpu.setDataRegisterLong(0, 1);
		cpu.setDataRegisterLong(1, 0x8000);
		cpu.setDataRegisterLong(6, 0xFFFF);
		cpu.setAddrRegisterLong(2, 0xFFFFFFFF);
		cpu.setDataRegisterLong(5, 0x80000000);
		// $05 - $10 = $F5 with a borrow; the bits above the byte stay.
		step(cpu, X_FLAG | N_FLAG | C_FLAG);
		assertEquals(0x1F5, cpu.getDataRegisterLong(3));
		// 0 - 1 - X
		step(cpu, X_FLAG | N_FLAG | C_FLAG);
		assertEquals(0xFE, m.readByte(0x2011) & 0xFF);
		assertEquals(0x2001, cpu.getAddrRegisterLong(0));
		// $8000 - 1 overflows; X stays
		step(cpu, X_FLAG | V_FLAG);
		assertEquals(0x8000, cpu.getDataRegisterLong(1));
		// $FE - $01 = $FD gives N, and the compare leaves X untouched.
		step(cpu, X_FLAG | N_FLAG);
		assertEquals(0x2012, cpu.getAddrRegisterLong(1));
		// cmpa.w extends $FFFF to -1, which equals A2, giving Z.
		step(cpu, X_FLAG | Z_FLAG);
		// Negating $80000000 gives itself, with N, V, C and X set.
		step(cpu, X_FLAG | N_FLAG | V_FLAG | C_FLAG);
		assertEquals(0x80000000, cpu.getDataRegisterLong(5));
	}

	@Test
	void decimal() {
		// abcd d0,d1; abcd d2,d3; sbcd -(a0),-(a1); nbcd d4
		m68kCore cpu = cpu(0xC300, 0xC702, 0x8308, 0x4804);
		cpu.setDataRegisterLong(0, 0x45);
		cpu.setDataRegisterLong(1, 0x38);
		cpu.setDataRegisterLong(2, 0x99);
		cpu.setDataRegisterLong(3, 0x01);
		cpu.setAddrRegisterLong(0, 0x2001);
		cpu.setAddrRegisterLong(1, 0x2011);
		m.writeByte(0x2000, 0x01);
		m.writeByte(0x2010, 0x10);
		cpu.setDataRegisterLong(4, 0x01);
		// Z is set first so the decimal ops visibly clear it on a nonzero result and never set it.
		cpu.setCCRegister(Z_FLAG);
		step(cpu, N_FLAG);
		assertEquals(0x83, cpu.getDataRegisterLong(1));
		// a zero result leaves Z clear
		step(cpu, X_FLAG | C_FLAG);
		assertEquals(0x00, cpu.getDataRegisterLong(3));
		// $10 - $01 - X
		step(cpu, 0);
		assertEquals(0x08, m.readByte(0x2010));
		// 0 - $01 in BCD is $99 with a borrow.
		step(cpu, X_FLAG | N_FLAG | C_FLAG);
		assertEquals(0x99, cpu.getDataRegisterLong(4));
	}

	@Test
	void multiplyDivide() {
		// mulu d1,d0; muls d3,d2; divu d5,d4; divu d5,d6; divs d5,d7; divu d0,d1
		m68kCore cpu = cpu(0xC0C1, 0xC5C3, 0x88C5, 0x8CC5, 0x8FC5, 0x82C0);
		cpu.setDataRegisterLong(0, 0xFFFF);
		cpu.setDataRegisterLong(1, 0x1234FFFF);
		cpu.setDataRegisterLong(2, 0xFFFE);
		cpu.setDataRegisterLong(3, 3);
		cpu.setDataRegisterLong(4, 0x00010003);
		cpu.setDataRegisterLong(5, 2);
		cpu.setDataRegisterLong(6, 0x00020000);
		cpu.setDataRegisterLong(7, -7);
		step(cpu, N_FLAG);
		// The upper word of D1 is ignored: $FFFF × $FFFF = $FFFE0001.
		assertEquals(0xFFFE0001, cpu.getDataRegisterLong(0));
		step(cpu, N_FLAG);
		assertEquals(-6, cpu.getDataRegisterLong(2));
		step(cpu, N_FLAG);
		// $10003 / 2 = $8001 remainder 1, with the remainder in the high word.
		assertEquals(0x00018001, cpu.getDataRegisterLong(4));
		// quotient $10000 does not fit: V, register kept
		step(cpu, N_FLAG | V_FLAG);
		assertEquals(0x00020000, cpu.getDataRegisterLong(6));
		// -7 / 2 = -3 remainder -1
		step(cpu, N_FLAG);
		assertEquals(0xFFFFFFFD, cpu.getDataRegisterLong(7));
		cpu.setDataRegisterLong(0, 0);
		// Divide by zero goes through vector 5 at address 20.
		m.writeLong(5 * 4, 0x3000);
		cpu.execute();
		assertEquals(0x3000, cpu.getPC());
		// The stacked PC $100C is the address after divu, six one-word instructions from $1000. SR
		// and PC take 6 bytes below $8000, which puts the PC at $7FFC.
		assertEquals(0x100C, m.readLong(0x7FFC));
	}
}
