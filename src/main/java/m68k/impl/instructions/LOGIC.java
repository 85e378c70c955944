/*
 * Bitwise OR, AND and EOR in their EA, immediate, CCR and SR forms, plus NOT. register loops over
 * the three kinds and binds the kind into anonymous Instructions, so one execute path serves all
 * three. logic, immediate and status all compute through operate. Every data result goes through
 * flags. NAMES, BASES and IMMEDIATES are indexed by the same kind number, 0 to 2.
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
 * OR, AND and EOR in their register, immediate, CCR and SR forms, and NOT.
 */
public class LOGIC implements InstructionHandler {

	private static final String[] NAMES = {"or", "and", "eor"};
	// opcode bases of OR, AND, EOR <ea>,Dn / Dn,<ea> and of ORI, ANDI, EORI
	private static final int[] BASES = {0x8000, 0xC000, 0xB000};
	/**
	 * These are the opcode bases of ORI, ANDI and EORI. Adding 0x3C gives the to-CCR form and 0x7C
	 * the to-SR form.
	 */
	private static final int[] IMMEDIATES = {0x0000, 0x0200, 0x0A00};

	protected final m68kCpu cpu;

	public LOGIC(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		for (int k = 0; k < 3; k++) {
			// The loop variable is copied so the anonymous classes can capture it.
			int kind = k;
			Instruction dn = new Instruction() {
				public int execute(int opcode) { return logic(kind, opcode); }
				public DisassembledInstruction disassemble(int address, int opcode) { return ADD.disassembleDn(cpu, address, opcode, NAMES[kind]); }
			};
			Instruction immediate = new Instruction() {
				public int execute(int opcode) { return immediate(kind, opcode); }
				public DisassembledInstruction disassemble(int address, int opcode) {
					Size size = ADD.size(opcode);
					return ADD.disassemble(cpu, address, opcode, NAMES[kind] + "i" + size.ext(), size, 0x3C, opcode & 0x3F);
				}
			};
			Instruction status = new Instruction() {
				public int execute(int opcode) { return status(kind, opcode); }
				public DisassembledInstruction disassemble(int address, int opcode) {
					boolean sr = (opcode & 0x40) != 0;
					// The SR form shows the full 16-bit word, and the CCR form shows only the low
					// byte.
					DisassembledOperand data = new DisassembledOperand(String.format(sr ? "#$%04x" : "#$%02x", cpu.readMemoryWord(address + 2) & (sr ? 0xFFFF : 0xFF)), 2);
					return new DisassembledInstruction(address, opcode, NAMES[kind] + "i", data, new DisassembledOperand(sr ? "sr" : "ccr"));
				}
			};
			for (int s = 0; s < 3; s++) {
				int sized = s << 6;
				for (int reg = 0; reg < 8; reg++) {
					int op = BASES[kind] | reg << 9 | sized;
					// EOR has no <ea>,Dn form. Its bit-8 form below also allows Dn as destination,
					// while OR and AND Dn,<ea> take memory-alterable destinations only.
					if (kind != 2) ADD.forEA(m68kCore.EA_DATA, ea -> is.addInstruction(op | ea, dn));
					ADD.forEA(kind != 2 ? m68kCore.EA_MEMORY_ALTERABLE : m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(op | 0x100 | ea, dn));
				}
				ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(IMMEDIATES[kind] | sized | ea, immediate));
			}
			// Mode 7 register 4 (immediate) is not a data-alterable EA, so these opcodes don't
			// collide with the immediate forms registered above.
			is.addInstruction(IMMEDIATES[kind] | 0x3C, status);
			is.addInstruction(IMMEDIATES[kind] | 0x7C, status);
		}
		Instruction not = new Instruction() {
			public int execute(int opcode) { return not(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = ADD.size(opcode);
				return ADD.disassemble(cpu, address, opcode, "not" + size.ext(), size, null, opcode & 0x3F);
			}
		};
		for (int s = 0; s < 3; s++) {
			int sized = s << 6;
			ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x4600 | sized | ea, not));
		}
	}

	private int logic(int kind, int opcode) {
		Size size = ADD.size(opcode);
		// ADD.operands takes the direction from the opcode: operands[0] is the source and
		// operands[1] is the one written.
		Operand[] operands = ADD.operands(cpu, opcode, size);
		operands[1].set(result(kind, size, operands[0].get(), operands[1].get()));
		return ADD.cycles(opcode, operands, size);
	}

	private int immediate(int kind, int opcode) {
		Size size = ADD.size(opcode);
		// The immediate is fetched before the destination EA because its words come first.
		int src = cpu.resolveSrcEA(7, 4, size).get();
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, size);
		dst.set(result(kind, size, src, dst.get()));
		return ADD.immediateCycles(dst, size);
	}

	/** The to CCR (bit 6 clear) and to SR forms; the latter are privileged. */
	private int status(int kind, int opcode) {
		if ((opcode & 0x40) == 0) {
			// Only the low byte of the extension word is combined with the CCR.
			cpu.setCCRegister(operate(kind, cpu.getCCRegister(), cpu.fetchPCWord() & 0xFF));
		} else if (cpu.isSupervisorMode()) {
			cpu.setSR(operate(kind, cpu.getSR(), cpu.fetchPCWord()));
		} else {
			cpu.raisePrivilegeException();
			// On a privilege violation the SR is left unchanged and 34 clocks are charged.
			return 34;
		}
		return 20;
	}

	private int not(int opcode) {
		Size size = ADD.size(opcode);
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, size);
		// All 32 bits are inverted, and flags and set apply the size. For NOT.B of 0x0F, ~ gives
		// 0xFFFFFFF0; the low byte is 0xF0, so N is set and Z is clear.
		int result = ~dst.get();
		dst.set(result);
		flags(cpu, size, result);
		return ADD.modifyCycles(dst, size, 6);
	}

	private int result(int kind, Size size, int src, int dst) {
		int result = operate(kind, src, dst);
		flags(cpu, size, result);
		return result;
	}

	private static int operate(int kind, int a, int b) {
		// Kind 0 is OR, kind 1 is AND, and any other kind is EOR.
		return kind == 0 ? a | b : kind == 1 ? a & b : a ^ b;
	}

	/** Sets N and Z by the result, clears V and C; X stays. */
	static void flags(m68kCpu cpu, Size size, int result) {
		// Keeping only X clears N, Z, V and C in a single write.
		int ccr = cpu.getCCRegister() & X_FLAG;
		if ((result & size.msb()) != 0) ccr |= N_FLAG;
		// The result is masked so higher bits can't hide a zero. For example, a byte result of
		// 0x100 sets Z.
		if ((result & size.mask()) == 0) ccr |= Z_FLAG;
		cpu.setCCRegister(ccr);
	}
}
