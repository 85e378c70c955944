/*
 * Implements the eight shifts and rotates in a register form and a memory form that share one
 * bit-at-a-time routine. The register form takes its count from the opcode or from Dn and its type
 * from bits 4-3. It shifts a byte, word or long of Dn. The memory form takes its type from bits
 * 10-9 and shifts a memory word by one. In both forms bit 8 means left, and shift() rebuilds X, N,
 * Z, V and C from scratch.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCpu.*;

import m68k.impl.DisassembledInstruction;
import m68k.impl.DisassembledOperand;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Operand;
import m68k.impl.Size;
import m68k.impl.m68kCore;
import m68k.impl.m68kCpu;

/**
 * ASL, ASR, LSL, LSR, ROXL, ROXR, ROL and ROR on a data register or (by one) on a memory word.
 */
public class SHIFT implements InstructionHandler {

	// by the type field: arithmetic, logical, rotate with extend, rotate
	private static final String[] NAMES = {"as", "ls", "rox", "ro"};

	protected final m68kCpu cpu;

	public SHIFT(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction register = new Instruction() {
			public int execute(int opcode) { return shiftRegister(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				int count = opcode >> 9 & 7;
				// An immediate count field of 0 means 8.
				String src = (opcode & 0x20) != 0 ? "d" + count : "#" + (count == 0 ? 8 : count);
				return new DisassembledInstruction(address, opcode, name(opcode >> 3, opcode) + ADD.size(opcode).ext(),
						new DisassembledOperand(src), new DisassembledOperand("d" + (opcode & 7)));
			}
		};
		Instruction memory = new Instruction() {
			public int execute(int opcode) { return shiftMemory(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				return ADD.disassemble(cpu, address, opcode, name(opcode >> 9, opcode) + ".w", Size.WORD, null, opcode & 0x3F);
			}
		};
		// Register forms are every opcode in 0xE000-0xEFFF whose size bits 7-6 are not both set;
		// 11 there marks the memory form.
		for (int op = 0xE000; op < 0xF000; op++) {
			if ((op & 0xC0) != 0xC0) is.addInstruction(op, register);
		}
		// Steps by 0x100 through 0xE0C0..0xE7C0, covering the four types in bits 10-9 with bit 8
		// for direction.
		for (int op = 0xE0C0; op < 0xE800; op += 0x100) {
			int shift = op;
			ADD.forEA(m68kCore.EA_MEMORY_ALTERABLE, ea -> is.addInstruction(shift | ea, memory));
		}
	}

	private static String name(int type, int opcode) {
		// type & 3 indexes NAMES and bit 8 adds l or r; e.g. type 2 with bit 8 set gives roxl.
		return NAMES[type & 3] + ((opcode & 0x100) != 0 ? "l" : "r");
	}

	private int shiftRegister(int opcode) {
		Size size = ADD.size(opcode);
		int count = opcode >> 9 & 7;
		if ((opcode & 0x20) != 0) {
			// A register count is taken modulo 64, so 65 shifts once and 0 shifts not at all.
			count = cpu.getDataRegisterLong(count) & 63;
		} else if (count == 0) {
			count = 8;
		}
		// Mode 0 is data register direct, so only the bits of the size change in Dn.
		Operand dst = cpu.resolveDstEA(0, opcode & 7, size);
		dst.set(shift(opcode >> 3 & 3, (opcode & 0x100) != 0, size, dst.get(), count));
		// 2 clocks for each bit shifted, e.g. a long by 5 takes 8 + 10 = 18.
		return (size == Size.LONG ? 8 : 6) + 2 * count;
	}

	private int shiftMemory(int opcode) {
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, Size.WORD);
		dst.set(shift(opcode >> 9 & 3, (opcode & 0x100) != 0, Size.WORD, dst.get(), 1));
		return 8 + m68kCore.eaCycles(dst.index(), Size.WORD);
	}

	/** Shifts value one bit at a time, count times, and sets the flags. */
	private int shift(int type, boolean left, Size size, int value, int count) {
		// in is the bit position that receives the fed-in bit: bit 0 going left, the sign bit
		// going right.
		int msb = size.msb(), in = left ? 1 : msb;
		// C starts as X for ROX and false otherwise, so a count of 0 leaves C = X for ROXL/ROXR,
		// clears C for the rest and leaves X as it was.
		boolean x = cpu.isFlagSet(X_FLAG), c = type == 2 && x, v = false;
		for (int i = 0; i < count; i++) {
			// C is the bit about to fall out: the sign bit going left, bit 0 going right.
			c = (value & (left ? msb : 1)) != 0;
			int next = (left ? value << 1 : value >>> 1) & size.mask();
			// ASR copies the old sign bit back in.
			if (type == 0 && !left) next |= value & msb;
			// ROX feeds in the old X, ROL/ROR feed in the bit that just fell out, and AS/LS feed
			// in zero.
			if (type == 2 ? x : type == 3 && c) next |= in;
			// V records whether the sign bit changed at any step; ASR never changes it, so V is
			// set only by ASL.
			v |= ((next ^ value) & msb) != 0;
			value = next;
			// ROL and ROR leave X alone; every other type copies C into X after each step.
			if (type != 3) x = c;
		}
		int ccr = (x ? X_FLAG : 0) | (c ? C_FLAG : 0) | (type == 0 && v ? V_FLAG : 0);
		if ((value & msb) != 0) ccr |= N_FLAG;
		if (value == 0) ccr |= Z_FLAG;
		// All five flags are replaced, so V is cleared for every type except AS.
		cpu.setCCRegister(ccr);
		return value;
	}
}
