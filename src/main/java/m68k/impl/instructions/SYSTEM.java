/*
 * Implements TRAP, TRAPV, CHK, ILLEGAL, NOP, RESET, STOP and LINK. register() builds each handler
 * with instruction() and installs it at its fixed opcodes. It installs TRAP at 16 opcodes, LINK at
 * one per address register and CHK at every data register with every data addressing mode. The
 * exception paths go through raiseException, and RESET and STOP consult MOVE.privilegeViolation
 * before acting.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCore.*;

import m68k.impl.DisassembledInstruction;
import m68k.impl.DisassembledOperand;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Operand;
import m68k.impl.Size;
import m68k.impl.m68kCpu;

/**
 * TRAP, TRAPV, CHK, ILLEGAL, NOP, RESET, STOP and LINK.
 */
public class SYSTEM implements InstructionHandler {

	protected final m68kCpu cpu;

	public SYSTEM(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		// The trap number is the low 4 bits of the opcode.
		Instruction trap = instruction(this::trap, (address, op) -> new DisassembledInstruction(address, op, "trap", new DisassembledOperand("#" + (op & 15))));
		Instruction link = instruction(this::link, (address, op) -> new DisassembledInstruction(address, op, "link",
			new DisassembledOperand("a" + (op & 7)), new DisassembledOperand("#" + hex(cpu.readMemoryWordSigned(address + 2)), 2)));
		Instruction chk = instruction(this::chk, (address, op) -> new DisassembledInstruction(address, op, "chk.w",
			cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.WORD), new DisassembledOperand("d" + ((op >> 9) & 7))));
		for (int n = 0; n < 16; n++) {
			is.addInstruction(0x4E40 | n, trap);
		}
		for (int reg = 0; reg < 8; reg++) {
			is.addInstruction(0x4E50 | reg, link);
			for (int ea = 0; ea < 64; ea++) {
				// 0x4180 with the register in bits 11-9; eaAllowed skips address register direct
				// and the undefined mode 7 entries.
				if (eaAllowed(ea >> 3, ea & 7, EA_DATA)) is.addInstruction(0x4180 | reg << 9 | ea, chk);
			}
		}
		is.addInstruction(0x4E76, instruction(this::trapv, (address, op) -> new DisassembledInstruction(address, op, "trapv")));
		is.addInstruction(0x4AFC, instruction(this::illegal, (address, op) -> new DisassembledInstruction(address, op, "illegal")));
		// NOP does nothing and costs 4 clocks.
		is.addInstruction(0x4E71, instruction(op -> 4, (address, op) -> new DisassembledInstruction(address, op, "nop")));
		is.addInstruction(0x4E70, instruction(this::reset, (address, op) -> new DisassembledInstruction(address, op, "reset")));
		is.addInstruction(0x4E72, instruction(this::stop, (address, op) -> new DisassembledInstruction(address, op, "stop",
			new DisassembledOperand(String.format("#$%04x", cpu.readMemoryWord(address + 2)), 2))));
	}

	protected int trap(int opcode) {
		// Vectors 32-47; raiseException stacks the PC after the instruction for these.
		cpu.raiseException(32 + (opcode & 15));
		return 34;
	}

	protected int trapv(int opcode) {
		// Costs 4 clocks and takes no exception when V is clear.
		if (!cpu.isFlagSet(m68kCpu.V_FLAG)) return 4;
		cpu.raiseException(7);
		return 34;
	}

	protected int illegal(int opcode) {
		cpu.raiseException(4);
		return 34;
	}

	/** CHK: vector 6 if Dn.w is below 0 (N set) or above the bound (N cleared). */
	protected int chk(int opcode) {
		Operand bound = cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, Size.WORD);
		int value = cpu.getDataRegisterWordSigned((opcode >> 9) & 7);
		// Both sides are signed words; with D1.w = 5 and bound 3 the trap is taken with N cleared,
		// and with D1.w = -1 it is taken with N set.
		if (value >= 0 && value <= bound.getSigned()) return 10 + eaCycles(bound.index(), Size.WORD);
		if (value < 0) cpu.setFlags(m68kCpu.N_FLAG); else cpu.clrFlags(m68kCpu.N_FLAG);
		cpu.raiseException(6);
		return 40 + eaCycles(bound.index(), Size.WORD);
	}

	protected int reset(int opcode) {
		// When privilegeViolation returns true, 34 clocks are returned without resetting.
		if (MOVE.privilegeViolation(cpu)) return 34;
		cpu.resetExternal();
		return 132;
	}

	protected int stop(int opcode) {
		if (MOVE.privilegeViolation(cpu)) return 34;
		// The immediate word becomes the whole SR, so clearing S here also swaps A7 to the user
		// stack.
		cpu.setSR(cpu.fetchPCWord());
		// From here execute() returns 4 without fetching until reset() clears the stopped state.
		cpu.stopCpu();
		return 4;
	}

	protected int link(int opcode) {
		int reg = opcode & 7;
		// The old An is pushed first, then An gets the new stack pointer and A7 moves by the
		// displacement. A7 = 0x1000 with LINK A6,#-8 gives A6 = 0xFFC and A7 = 0xFF4.
		cpu.pushLong(cpu.getAddrRegisterLong(reg));
		cpu.setAddrRegisterLong(reg, cpu.getAddrRegisterLong(7));
		cpu.setAddrRegisterLong(7, cpu.getAddrRegisterLong(7) + cpu.fetchPCWordSigned());
		return 16;
	}
}
