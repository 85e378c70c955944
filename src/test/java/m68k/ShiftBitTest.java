package m68k;

import static m68k.ArithmeticTest.*;
import static m68k.impl.m68kCpu.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import m68k.impl.m68kCore;
import org.junit.jupiter.api.Test;

class ShiftBitTest {

	@Test
	void shiftsAndRotates() {
		// asl.b #1,d0; asr.w #4,d1; lsr.l d2,d3; roxl.w #1,d4; ror.b #1,d5; lsl.l #8,d6; lsl.w (a0)
		m68kCore cpu = cpu(0xE300, 0xE841, 0xE4AB, 0xE354, 0xE21D, 0xE18E, 0xE3D0);
		cpu.setDataRegisterLong(0, 0x40);
		cpu.setDataRegisterLong(1, 0x8018);
		cpu.setDataRegisterLong(2, 64);
		cpu.setDataRegisterLong(3, 0x12345678);
		cpu.setDataRegisterLong(4, 0x8000);
		cpu.setDataRegisterLong(5, 0x01);
		cpu.setDataRegisterLong(6, 0x12345678);
		cpu.setAddrRegisterLong(0, 0x2000);
		m.writeWord(0x2000, 0x4001);
		// the sign bit changed
		step(cpu, N_FLAG | V_FLAG);
		assertEquals(0x80, cpu.getDataRegisterLong(0));
		// $8018 >> 4 = $F801 with the sign copied in. The last bit out, bit 3, was 1, giving X and
		// C.
		step(cpu, X_FLAG | N_FLAG | C_FLAG);
		assertEquals(0xF801, cpu.getDataRegisterLong(1));
		// count 64 mod 64 = 0: C cleared, X kept
		step(cpu, X_FLAG);
		assertEquals(0x12345678, cpu.getDataRegisterLong(3));
		step(cpu, X_FLAG | C_FLAG);
		// X was still 1, so roxl shifts it in: $8000 becomes $0001, and bit 15 goes out into X and
		// C.
		assertEquals(0x0001, cpu.getDataRegisterLong(4));
		// ROR leaves X
		cpu.setCCRegister(0);
		step(cpu, N_FLAG | C_FLAG);
		assertEquals(0x80, cpu.getDataRegisterLong(5));
		// count 0 is 8
		step(cpu, 0);
		// The last bit out is bit 24 of $12345678, which is 0, so C and X are clear.
		assertEquals(0x34567800, cpu.getDataRegisterLong(6));
		step(cpu, N_FLAG);
		// The memory form shifts the word by one: $4001 becomes $8002.
		assertEquals(0x8002, m.readWord(0x2000) & 0xFFFF);
	}

	@Test
	void bitOperations() {
		// btst #3,(a1); bset d0,d1; bclr #9,(a0); bchg d0,d2
		m68kCore cpu = cpu(0x0811, 0x0003, 0x01C1, 0x0890, 0x0009, 0x0142);
		cpu.setAddrRegisterLong(1, 0x2000);
		m.writeByte(0x2000, 0x08);
		cpu.setDataRegisterLong(0, 33);
		cpu.setAddrRegisterLong(0, 0x2001);
		m.writeByte(0x2001, 0x03);
		cpu.setDataRegisterLong(2, 2);
		// Z and C are preset; the bit ops change only Z, so C survives every step.
		cpu.setCCRegister(Z_FLAG | C_FLAG);
		step(cpu, C_FLAG);
		// long on Dn: bit 33 mod 32
		step(cpu, Z_FLAG | C_FLAG);
		// D1 was 0, giving Z, and setting bit 1 gives 2.
		assertEquals(2, cpu.getDataRegisterLong(1));
		// byte in memory: bit 9 mod 8
		step(cpu, C_FLAG);
		// Bit 1 of $03 was set, so Z is clear and $01 is left.
		assertEquals(0x01, m.readByte(0x2001));
		step(cpu, C_FLAG);
		assertEquals(0, cpu.getDataRegisterLong(2));
	}
}
