/*
 * Implements MULU, MULS, DIVU and DIVS through one Instruction. Opcode bit 14 chooses multiply or
 * divide and bit 8 chooses signed. A multiply forms the full 32-bit product of the word source and
 * the low word of Dn and stores it in Dn. A divide divides the whole Dn by the word source. It
 * raises vector 5 on a zero divisor and only sets V on an overflowing quotient. Otherwise it packs
 * the remainder into the high word and the quotient into the low word.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCpu.*;

import m68k.impl.DisassembledInstruction;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Operand;
import m68k.impl.Size;
import m68k.impl.m68kCore;
import m68k.impl.m68kCpu;

/**
 * MULU and MULS (16 x 16 to 32 bits), DIVU and DIVS (32 / 16 to a 16-bit quotient and remainder).
 */
public class MULDIV implements InstructionHandler {

	protected final m68kCpu cpu;

	public MULDIV(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction i = new Instruction() {
			// Bit 14 (0x4000) is set in the 0xC0C0/0xC1C0 groups and clear in 0x80C0/0x81C0.
			public int execute(int opcode) { return (opcode & 0x4000) != 0 ? multiply(opcode) : divide(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				String name = ((opcode & 0x4000) != 0 ? "mul" : "div") + ((opcode & 0x100) != 0 ? "s" : "u");
				// The data register number from bits 11-9 is the second operand; the source EA is
				// the low six bits.
				return ADD.disassemble(cpu, address, opcode, name, Size.WORD, opcode & 0x3F, opcode >> 9 & 7);
			}
		};
		for (int reg = 0; reg < 8; reg++) {
			// In order MULU, MULS, DIVU, DIVS; the signed forms differ only by bit 8 (0x100).
			for (int op : new int[] {0xC0C0, 0xC1C0, 0x80C0, 0x81C0}) {
				int base = op | reg << 9;
				// EA_DATA (0xFFD) is every mode except address register direct.
				ADD.forEA(m68kCore.EA_DATA, ea -> is.addInstruction(base | ea, i));
			}
		}
	}

	private int multiply(int opcode) {
		boolean signed = (opcode & 0x100) != 0;
		Operand src = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, Size.WORD);
		int reg = opcode >> 9 & 7, value = signed ? src.getSigned() : src.get();
		// The product can exceed the int range, but the low 32 bits are exact; e.g. unsigned
		// 0xFFFF * 0xFFFF gives 0xFFFE0001, a negative int with the right bits.
		int result = value * (signed ? cpu.getDataRegisterWordSigned(reg) : cpu.getDataRegisterWord(reg));
		cpu.setDataRegisterLong(reg, result);
		LOGIC.flags(cpu, Size.LONG, result);
		// 2 cycles per 1 bit (MULU) or per change between neighbouring bits (MULS)
		return 38 + 2 * Integer.bitCount((signed ? value ^ value << 1 : value) & 0xFFFF) + m68kCore.eaCycles(src.index(), Size.WORD);
	}

	private int divide(int opcode) {
		boolean signed = (opcode & 0x100) != 0;
		Operand src = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, Size.WORD);
		int reg = opcode >> 9 & 7, time = m68kCore.eaCycles(src.index(), Size.WORD);
		// Held as long so the division below cannot overflow int for a full 32-bit dividend.
		long divisor = signed ? src.getSigned() : src.get();
		if (divisor == 0) {
			cpu.clrFlags(C_FLAG);
			// Vector 5 is taken before Dn is read or changed.
			cpu.raiseException(5);
			return 38 + time;
		}
		// The unsigned dividend is masked to 0..0xFFFFFFFF, so a register of -1 divides as
		// 4294967295.
		long dividend = signed ? cpu.getDataRegisterLong(reg) : cpu.getDataRegisterLong(reg) & 0xFFFFFFFFL;
		// Java division truncates toward zero, and the remainder below takes the dividend's sign.
		long quotient = dividend / divisor;
		// DIVU overflows above 0xFFFF, e.g. 0x00010000 / 1; DIVS overflows when the quotient does
		// not fit a signed word, e.g. 0x8000.
		if (signed ? quotient != (short) quotient : quotient > 0xFFFF) {
			// overflow: the register stays
			cpu.setFlags(V_FLAG);
			cpu.clrFlags(C_FLAG);
			return (signed ? 16 : 10) + time;
		}
		// Remainder in the high word, quotient in the low; 100 / 7 gives quotient 14 and remainder
		// 2, so Dn = 0x0002000E.
		cpu.setDataRegisterLong(reg, (int) (dividend % divisor) << 16 | (int) quotient & 0xFFFF);
		// The flags come from the 16-bit quotient only.
		LOGIC.flags(cpu, Size.WORD, (int) quotient);
		return (signed ? 158 : 140) + time;
	}
}
