/*
 * Implements NEG and NEGX with one Instruction: bit 10 (0x400) set means NEG, clear means NEGX.
 * The operand is resolved once, subtracted from zero (NEGX also subtracts X), and ADD.flags sets
 * the condition codes from the unmasked result before it is written back. ADD.modifyCycles then
 * gives the timing.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCpu.X_FLAG;

import m68k.impl.DisassembledInstruction;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Operand;
import m68k.impl.Size;
import m68k.impl.m68kCore;
import m68k.impl.m68kCpu;

/**
 * NEG and NEGX: the operand subtracted from zero (NEGX also minus X).
 */
public class NEG implements InstructionHandler {

	protected final m68kCpu cpu;

	public NEG(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction i = new Instruction() {
			public int execute(int opcode) { return neg(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = ADD.size(opcode);
				String name = (opcode & 0x400) != 0 ? "neg" : "negx";
				return ADD.disassemble(cpu, address, opcode, name + size.ext(), size, null, opcode & 0x3F);
			}
		};
		// s fills the size field in bits 7-6 with 0, 1 and 2.
		for (int s = 0; s < 3; s++) {
			int sized = s << 6;
			// 0x4000 is the NEGX group, 0x4400 the NEG group, each on data-alterable modes only.
			ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x4000 | sized | ea, i));
			ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x4400 | sized | ea, i));
		}
	}

	private int neg(int opcode) {
		Size size = ADD.size(opcode);
		boolean extend = (opcode & 0x400) == 0;
		// resolveDstEA has already applied any (An)+ or -(An), so the get and set below use the
		// same location.
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, size);
		// The result is not masked here; NEGX.b of 0 with X set gives -1, and dst.set keeps only
		// the low byte, 0xFF.
		int value = dst.get(), result = -value - (extend && cpu.isFlagSet(X_FLAG) ? 1 : 0);
		ADD.flags(cpu, size, value, 0, result, true, extend, true);
		// Written after the flags so ADD.flags sees the result at full width.
		dst.set(result);
		return ADD.modifyCycles(dst, size, 6);
	}
}
