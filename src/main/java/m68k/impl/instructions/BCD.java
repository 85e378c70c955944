/*
 * Registers and runs the decimal byte operations: ABCD and SBCD in register and predecrement
 * forms, and NBCD on data alterable eas. All three go through decimal, which combines two packed
 * digits with X, corrects them by 6 and sets the flags.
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
 * ABCD, SBCD and NBCD: packed decimal arithmetic on bytes with X.
 */
public class BCD implements InstructionHandler {

	protected final m68kCpu cpu;

	public BCD(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction pair = new Instruction() {
			public int execute(int opcode) { return abcdSbcd(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				int mode = opcode & 8;
				String name = (opcode & 0x4000) != 0 ? "abcd" : "sbcd";
				// Bit 14 is set only on the 0xC100 line, which is abcd.
				return ADD.disassemble(cpu, address, opcode, name, Size.BYTE, mode << 2 | opcode & 7, mode << 2 | opcode >> 9 & 7);
			}
		};
		Instruction nbcd = new Instruction() {
			public int execute(int opcode) { return nbcd(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				return ADD.disassemble(cpu, address, opcode, "nbcd", Size.BYTE, null, opcode & 0x3F);
			}
		};
		for (int reg = 0; reg < 8; reg++) {
			for (int y = 0; y < 16; y++) {
				is.addInstruction(0xC100 | reg << 9 | y, pair);
				is.addInstruction(0x8100 | reg << 9 | y, pair);
			}
		}
		ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x4800 | ea, nbcd));
	}

	private int abcdSbcd(int opcode) {
		int mode = (opcode & 8) >> 1;
		Operand src = cpu.resolveSrcEA(mode, opcode & 7, Size.BYTE);
		Operand dst = cpu.resolveDstEA(mode, opcode >> 9 & 7, Size.BYTE);
		dst.set(decimal(src.get(), dst.get(), (opcode & 0x4000) == 0));
		return mode == 0 ? 6 : 18;
	}

	private int nbcd(int opcode) {
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, Size.BYTE);
		// NBCD computes 0 - dst - X by passing the operand as src against zero.
		dst.set(decimal(dst.get(), 0, true));
		return dst.index() == 0 ? 6 : 8 + m68kCore.eaCycles(dst.index(), Size.BYTE);
	}

	/** dst + src + X, or dst - src - X, in two decimal digits: X and C take the decimal carry, Z is only cleared. */
	private int decimal(int src, int dst, boolean subtract) {
		int x = cpu.isFlagSet(X_FLAG) ? 1 : 0;
		int low = subtract ? (dst & 15) - (src & 15) - x : (dst & 15) + (src & 15) + x;
		int result = (subtract ? (dst & 0xF0) - (src & 0xF0) : (dst & 0xF0) + (src & 0xF0)) + low;
		// Example 0x19 + 0x28: low is 17 > 9, so 0x41 becomes 0x47. Example nbcd 0x01 with X
		// clear: low -1, result -7, which is a borrow, and -7 - 0x60 masked gives 0x99.
		if (subtract ? low < 0 : low > 9) result += subtract ? -6 : 6;
		boolean carry = subtract ? result < 0 : result > 0x99;
		if (carry) result += subtract ? -0x60 : 0x60;
		result &= 0xFF;
		// Z survives only when the byte is zero; V stays clear.
		int ccr = cpu.getCCRegister() & (result == 0 ? Z_FLAG : 0);
		if (carry) ccr |= X_FLAG | C_FLAG;
		if ((result & 0x80) != 0) ccr |= N_FLAG;
		cpu.setCCRegister(ccr);
		return result;
	}
}
