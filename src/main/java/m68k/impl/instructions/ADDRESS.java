/*
 * Registers LEA for each destination register and PEA, for every control-mode effective address.
 * Both resolve the source as a long and use only its computed address, not memory contents. lea
 * writes this address into the whole An and pea pushes it, and neither touches the flags.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCore.*;

import m68k.impl.DisassembledInstruction;
import m68k.impl.DisassembledOperand;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Size;
import m68k.impl.m68kCpu;

/**
 * LEA and PEA: the address of a control mode into An or onto the stack.
 */
public class ADDRESS implements InstructionHandler {

	protected final m68kCpu cpu;

	public ADDRESS(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction lea = instruction(this::lea, (address, op) -> new DisassembledInstruction(address, op, "lea",
			cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.LONG), new DisassembledOperand("a" + ((op >> 9) & 7))));
		Instruction pea = instruction(this::pea, (address, op) -> new DisassembledInstruction(address, op, "pea",
			cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.LONG)));
		// All 64 ea values are scanned, and eaAllowed keeps only control modes.
		for (int ea = 0; ea < 64; ea++) {
			if (!eaAllowed(ea >> 3, ea & 7, EA_CONTROL)) continue;
			is.addInstruction(0x4840 | ea, pea);
			for (int reg = 0; reg < 8; reg++) {
				is.addInstruction(0x41C0 | reg << 9 | ea, lea);
			}
		}
	}

	/** Clocks of LEA by addressing mode index; PEA takes 8 more. */
	private static final int[] CYCLES = { 0, 0, 4, 0, 0, 8, 12, 8, 12, 8, 12 };

	protected int lea(int opcode) {
		int index = eaIndex((opcode >> 3) & 7, opcode & 7);
		// Resolving takes the ea's extension words; getAddress returns the address itself.
		cpu.setAddrRegisterLong((opcode >> 9) & 7, cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, Size.LONG).getAddress());
		// Example: lea 8(a0),a1 is index 5, which costs 8 cycles.
		return CYCLES[index];
	}

	protected int pea(int opcode) {
		int index = eaIndex((opcode >> 3) & 7, opcode & 7);
		cpu.pushLong(cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, Size.LONG).getAddress());
		// Example: pea (a0) is index 2, costing 4 + 8 = 12 cycles.
		return CYCLES[index] + 8;
	}
}
