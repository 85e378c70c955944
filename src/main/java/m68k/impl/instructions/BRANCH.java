/*
 * Executes flow control: conditional and unconditional branches, subroutine calls,
 * decrement-and-branch loops, set-on-condition, jumps and returns. register maps every opcode of
 * each family to an Instruction built by instruction() from an execute method and a disassembler.
 * BSR and JSR push the return PC and increment the call level, and RTS, RTR and RTE pop it and
 * decrement, so calls and returns must stay paired. Each execute method returns its clock count.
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
 * Bcc, BRA, BSR, DBcc, Scc, JMP, JSR, RTS, RTR and RTE.
 */
public class BRANCH implements InstructionHandler {

	protected final m68kCpu cpu;

	/** Condition names by number; branches write ra and sr for 0 and 1, DBcc writes ra for 1. */
	static final String[] CONDITIONS = { "t", "f", "hi", "ls", "cc", "cs", "ne", "eq", "vc", "vs", "pl", "mi", "ge", "lt", "gt", "le" };

	public BRANCH(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction bcc = instruction(this::bcc, this::disassembleBcc);
		// The whole 0x6000-0x6FFF range is Bcc, BRA or BSR, with the condition in bits 11-8 and an
		// 8-bit displacement in the low byte.
		for (int op = 0x6000; op < 0x7000; op++) {
			is.addInstruction(op, bcc);
		}
		Instruction dbcc = instruction(this::dbcc, (address, op) -> new DisassembledInstruction(address, op,
			"db" + (((op >> 8) & 15) == 1 ? "ra" : CONDITIONS[(op >> 8) & 15]), new DisassembledOperand("d" + (op & 7)),
			new DisassembledOperand(String.format("$%x", address + 2 + cpu.readMemoryWordSigned(address + 2)), 2)));
		Instruction scc = instruction(this::scc, (address, op) -> new DisassembledInstruction(address, op,
			"s" + CONDITIONS[(op >> 8) & 15], cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.BYTE)));
		Instruction jmp = instruction(this::jmp, (address, op) -> new DisassembledInstruction(address, op,
			(op & 0x40) != 0 ? "jmp" : "jsr", cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.LONG)));
		for (int cc = 0; cc < 16; cc++) {
			for (int ea = 0; ea < 64; ea++) {
				// Mode 1 in the Scc encoding is taken over by DBcc, with Dn in the low three bits.
				if (ea >> 3 == 1) is.addInstruction(0x50C8 | cc << 8 | (ea & 7), dbcc);
				else if (eaAllowed(ea >> 3, ea & 7, EA_DATA_ALTERABLE)) is.addInstruction(0x50C0 | cc << 8 | ea, scc);
			}
		}
		for (int ea = 0; ea < 64; ea++) {
			if (eaAllowed(ea >> 3, ea & 7, EA_CONTROL)) {
				is.addInstruction(0x4E80 | ea, jmp);
				is.addInstruction(0x4EC0 | ea, jmp);
			}
		}
		is.addInstruction(0x4E73, instruction(this::rte, (address, op) -> new DisassembledInstruction(address, op, "rte")));
		is.addInstruction(0x4E75, instruction(this::rts, (address, op) -> new DisassembledInstruction(address, op, "rts")));
		is.addInstruction(0x4E77, instruction(this::rtr, (address, op) -> new DisassembledInstruction(address, op, "rtr")));
	}

	protected int bcc(int opcode) {
		// base is the PC after the opcode word and before any displacement word. For example, with
		// the opcode at 0x1000 and a short displacement of 0x10, the target is 0x1002 + 0x10 =
		// 0x1012.
		int base = cpu.getPC(), cc = (opcode >> 8) & 15;
		// A low byte of 0 means a signed 16-bit displacement word follows.
		int displacement = (byte) opcode == 0 ? cpu.fetchPCWordSigned() : (byte) opcode;
		if (cc == 1) {
			// The PC is read after the displacement fetch, so the pushed return address is that of
			// the next instruction.
			cpu.pushLong(cpu.getPC());
			cpu.incrementCallLevel();
			cpu.setPC(base + displacement);
			return 18;
		}
		if (cc == 0 || cpu.testCC(cc)) {
			cpu.setPC(base + displacement);
			return 10;
		}
		// A branch that is not taken costs 12 clocks in the word form and 8 in the short form.
		return (byte) opcode == 0 ? 12 : 8;
	}

	protected int dbcc(int opcode) {
		int base = cpu.getPC(), displacement = cpu.fetchPCWordSigned();
		// When the condition holds, the loop ends without touching the counter.
		if (cpu.testCC((opcode >> 8) & 15)) return 12;
		// Only the low word is decremented, and it wraps from 0 to 0xFFFF, which ends the loop.
		// With a low word of 2 the branch is taken twice (1, 0) and falls through on 0xFFFF, so
		// the body runs count + 1 times.
		int reg = opcode & 7, count = (cpu.getDataRegisterWord(reg) - 1) & 0xFFFF;
		cpu.setDataRegisterWord(reg, count);
		if (count == 0xFFFF) return 14;
		cpu.setPC(base + displacement);
		return 10;
	}

	protected int scc(int opcode) {
		Operand op = cpu.resolveDstEA((opcode >> 3) & 7, opcode & 7, Size.BYTE);
		boolean condition = cpu.testCC((opcode >> 8) & 15);
		op.set(condition ? 0xFF : 0);
		// Index 0 is data register direct.
		if (op.index() == 0) return condition ? 6 : 4;
		return 8 + eaCycles(op.index(), Size.BYTE);
	}

	/** Clocks of JMP by addressing mode index; JSR takes 8 more. */
	private static final int[] JMP_CYCLES = { 0, 0, 8, 0, 0, 10, 14, 10, 12, 10, 14 };

	protected int jmp(int opcode) {
		int mode = (opcode >> 3) & 7, reg = opcode & 7;
		// Only the address of the control-mode EA is used. Resolving it also consumes any
		// extension words.
		int target = cpu.resolveSrcEA(mode, reg, Size.LONG).getAddress();
		// Bit 6 set is JMP (0x4EC0) and clear is JSR (0x4E80).
		if ((opcode & 0x40) != 0) {
			cpu.setPC(target);
			return JMP_CYCLES[eaIndex(mode, reg)];
		}
		// The PC is pushed after the EA's extension words were fetched, so the return lands on the
		// next instruction.
		cpu.pushLong(cpu.getPC());
		cpu.incrementCallLevel();
		cpu.setPC(target);
		return JMP_CYCLES[eaIndex(mode, reg)] + 8;
	}

	protected int rts(int opcode) {
		cpu.setPC(cpu.popLong());
		cpu.decrementCallLevel();
		return 16;
	}

	protected int rtr(int opcode) {
		// The CCR word sits above the return address, so it is popped first.
		cpu.setCCRegister(cpu.popWord());
		return rts(opcode) + 4;
	}

	protected int rte(int opcode) {
		if (MOVE.privilegeViolation(cpu)) return 34;
		// Both pops happen before setSR, so they read the stack pointer in effect when RTE began.
		int sr = cpu.popWord();
		cpu.setPC(cpu.popLong());
		cpu.setSR(sr);
		cpu.decrementCallLevel();
		return 20;
	}

	public final DisassembledInstruction disassembleBcc(int address, int opcode) {
		int cc = (opcode >> 8) & 15;
		String name = "b" + (cc == 0 ? "ra" : cc == 1 ? "sr" : CONDITIONS[cc]);
		if ((byte) opcode != 0) {
			// The short form's target is address + 2 + the signed low byte.
			return new DisassembledInstruction(address, opcode, name + ".s", new DisassembledOperand(String.format("$%x", address + 2 + (byte) opcode)));
		}
		return new DisassembledInstruction(address, opcode, name + ".w", new DisassembledOperand(String.format("$%x", address + 2 + cpu.readMemoryWordSigned(address + 2)), 2));
	}
}
