/*
 * Registers and runs the 68000 add family, or with subtract set the matching sub forms. register
 * fills the opcode table with five Instruction objects, looping over sizes, register fields and
 * the allowed effective addresses. Each execute resolves the source before the destination, so
 * extension words and predecrements are taken in encoding order. The result goes through
 * calculate, which sets the condition codes, and the clock count comes from shared cycle helpers.
 * BCD also uses forEA and the disassembly helpers.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCpu.*;

import java.util.function.IntConsumer;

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
 * ADD, ADDA, ADDI, ADDQ and ADDX (SUB subclasses it), with the helpers the other arithmetic and logic groups share.
 */
public class ADD implements InstructionHandler {

	protected final m68kCpu cpu;
	/**
	 * Selects sub everywhere: opcode lines, mnemonic, the sign in calculate and the carry and
	 * overflow terms.
	 */
	private final boolean subtract;
	private final String name;

	public ADD(m68kCpu cpu) {
		this(cpu, false);
	}

	protected ADD(m68kCpu cpu, boolean subtract) {
		this.cpu = cpu;
		this.subtract = subtract;
		name = subtract ? "sub" : "add";
	}

	@Override
	public final void register(InstructionSet is) {
		int base = subtract ? 0x9000 : 0xD000;
		Instruction dn = new Instruction() {
			public int execute(int opcode) { return addDn(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) { return disassembleDn(cpu, address, opcode, name); }
		};
		Instruction extend = new Instruction() {
			public int execute(int opcode) { return addx(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				// Bit 3 selects the memory form: 8 << 2 is 0x20, mode 4, giving -(Ay),-(Ax); when
				// bit 3 is clear both eas are mode 0, Dy,Dx.
				int mode = opcode & 8;
				return ADD.disassemble(cpu, address, opcode, name + "x" + size(opcode).ext(), size(opcode), mode << 2 | opcode & 7, mode << 2 | opcode >> 9 & 7);
			}
		};
		Instruction address = new Instruction() {
			public int execute(int opcode) { return adda(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				// The size field is 11 here, so bit 8 gives the size; the destination 8 | reg is
				// mode 1, An.
				Size size = (opcode & 0x100) != 0 ? Size.LONG : Size.WORD;
				return ADD.disassemble(cpu, address, opcode, name + "a" + size.ext(), size, opcode & 0x3F, 8 | opcode >> 9 & 7);
			}
		};
		Instruction immediate = new Instruction() {
			public int execute(int opcode) { return addi(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				// 0x3C is mode 7 register 4, the immediate, whose words come before the
				// destination's.
				return ADD.disassemble(cpu, address, opcode, name + "i" + size(opcode).ext(), size(opcode), 0x3C, opcode & 0x3F);
			}
		};
		Instruction quick = new Instruction() {
			public int execute(int opcode) { return addq(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				DisassembledOperand data = new DisassembledOperand("#" + quickData(opcode));
				return ADD.disassemble(cpu, address, opcode, name + "q" + size(opcode).ext(), size(opcode), data, opcode & 0x3F);
			}
		};
		for (int s = 0; s < 3; s++) {
			int sized = s << 6;
			for (int reg = 0; reg < 8; reg++) {
				int op = base | reg << 9 | sized;
				// Byte size leaves out An sources; the Dn,<ea> form below takes only memory
				// alterable destinations.
				forEA(s == 0 ? m68kCore.EA_DATA : m68kCore.EA_ALL, ea -> is.addInstruction(op | ea, dn));
				forEA(m68kCore.EA_MEMORY_ALTERABLE, ea -> is.addInstruction(op | 0x100 | ea, dn));
				// y covers bit 3 and the source register, so ADDX fills the Dn,<ea> slots whose ea
				// field is mode 0 or 1.
				for (int y = 0; y < 16; y++) {
					is.addInstruction(op | 0x100 | y, extend);
				}
				// On the quick line the register field holds the quick value.
				int q = (subtract ? 0x5100 : 0x5000) | reg << 9 | sized;
				forEA(s == 0 ? m68kCore.EA_DATA_ALTERABLE : m68kCore.EA_ALTERABLE, ea -> is.addInstruction(q | ea, quick));
			}
			forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction((subtract ? 0x0400 : 0x0600) | sized | ea, immediate));
		}
		for (int reg = 0; reg < 8; reg++) {
			// Size field 11: bit 8 clear is the word form, set is the long form.
			int op = base | reg << 9 | 0xC0;
			forEA(m68kCore.EA_ALL, ea -> is.addInstruction(op | ea, address));
			forEA(m68kCore.EA_ALL, ea -> is.addInstruction(op | 0x100 | ea, address));
		}
	}

	private int addDn(int opcode) {
		Size size = size(opcode);
		Operand[] operands = operands(cpu, opcode, size);
		operands[1].set(calculate(size, operands[0].get(), operands[1].get(), false));
		return cycles(opcode, operands, size);
	}

	private int addx(int opcode) {
		Size size = size(opcode);
		// Bit 3 gives mode 0 or 4. With the same register in both fields, -(An) is decremented for
		// the source first, then again for the destination.
		int mode = (opcode & 8) >> 1;
		Operand src = cpu.resolveSrcEA(mode, opcode & 7, size);
		Operand dst = cpu.resolveDstEA(mode, opcode >> 9 & 7, size);
		dst.set(calculate(size, src.get(), dst.get(), true));
		return mode == 0 ? (size == Size.LONG ? 8 : 4) : (size == Size.LONG ? 30 : 18);
	}

	private int adda(int opcode) {
		Size size = (opcode & 0x100) != 0 ? Size.LONG : Size.WORD;
		Operand src = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, size);
		// A word source is sign-extended, and the whole 32-bit register changes without touching
		// the flags.
		int reg = opcode >> 9 & 7, value = src.getSigned();
		cpu.setAddrRegisterLong(reg, cpu.getAddrRegisterLong(reg) + (subtract ? -value : value));
		// Long takes base 6 from a memory source (index 2..10), else 8; word always 8. Example:
		// adda.l (a0),a1 is 6 + eaCycles(2, LONG).
		return (size == Size.LONG && src.index() > 1 && src.index() < 11 ? 6 : 8) + m68kCore.eaCycles(src.index(), size);
	}

	private int addi(int opcode) {
		Size size = size(opcode);
		// The immediate follows the opcode, so it must be resolved before the destination, whose
		// extension words come after it.
		int src = cpu.resolveSrcEA(7, 4, size).get();
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, size);
		dst.set(calculate(size, src, dst.get(), false));
		return immediateCycles(dst, size);
	}

	private int addq(int opcode) {
		Size size = size(opcode);
		int data = quickData(opcode), reg = opcode & 7;
		if ((opcode & 0x38) == 8) {
			// An: the whole register, flags untouched
			cpu.setAddrRegisterLong(reg, cpu.getAddrRegisterLong(reg) + (subtract ? -data : data));
			return 8;
		}
		Operand dst = cpu.resolveDstEA(opcode >> 3 & 7, reg, size);
		dst.set(calculate(size, data, dst.get(), false));
		return modifyCycles(dst, size, 8);
	}

	/** dst + src or dst - src (with extend also + or - X), setting the flags. */
	private int calculate(Size size, int src, int dst, boolean extend) {
		// Operands are not masked, so the result may run past the size; set and flags cut it with
		// mask and msb.
		int x = extend && cpu.isFlagSet(X_FLAG) ? 1 : 0;
		int result = subtract ? dst - src - x : dst + src + x;
		flags(cpu, size, src, dst, result, subtract, extend, true);
		return result;
	}

	private static int quickData(int opcode) {
		// 0 in bits 11-9 means 8: opcode 0x5041 adds 8 to d1.
		int data = opcode >> 9 & 7;
		return data == 0 ? 8 : data;
	}

	/** The size in bits 7-6. */
	static Size size(int opcode) {
		return Size.fromEncoding(opcode >> 6);
	}

	/**
	 * Sets N Z V C, and X as C when setX, for result = dst + src (+ X), or dst - src (- X) when subtract;
	 * with extend (ADDX, SUBX, NEGX) a zero result leaves Z as it was.
	 */
	static void flags(m68kCpu cpu, Size size, int src, int dst, int result, boolean subtract, boolean extend, boolean setX) {
		// Carry and overflow are tested at the size's top bit. Example, byte 0x80 + 0x80 = 0x100:
		// bit 7 of the carry term is set (C and X), overflow 0x180 has bit 7 (V), low byte 0 gives
		// Z, and there is no N.
		int carry = subtract ? src & ~dst | result & ~dst | src & result : src & dst | ~result & (src | dst);
		int overflow = subtract ? (src ^ dst) & (result ^ dst) : (src ^ result) & (dst ^ result);
		// Without setX, only the old X survives.
		int ccr = cpu.getCCRegister() & (setX ? 0 : X_FLAG);
		if ((carry & size.msb()) != 0) ccr |= C_FLAG | (setX ? X_FLAG : 0);
		if ((overflow & size.msb()) != 0) ccr |= V_FLAG;
		if ((result & size.msb()) != 0) ccr |= N_FLAG;
		// For extended forms Z is only cleared, so a multi-part chain ends with Z set only if
		// every part was zero.
		if ((result & size.mask()) == 0 && (!extend || cpu.isFlagSet(Z_FLAG))) ccr |= Z_FLAG;
		cpu.setCCRegister(ccr);
	}

	/** Calls action for each effective address (mode << 3 | reg) in the class modes. */
	static void forEA(int modes, IntConsumer action) {
		// eas 0x00-0x37 test bits 0-6 by mode, and 0x38-0x3C test bits 7-11, matching
		// Operand.index: 0x3C, the immediate, tests bit 11.
		for (int ea = 0; ea < 0x3D; ea++) {
			if ((modes >> (ea < 0x38 ? ea >> 3 : ea - 0x31) & 1) != 0) action.accept(ea);
		}
	}

	/** The operands {source, destination} of the forms <ea>,Dn and (bit 8 set) Dn,<ea>. */
	static Operand[] operands(m68kCpu cpu, int opcode, Size size) {
		int mode = opcode >> 3 & 7, reg = opcode & 7;
		if ((opcode & 0x100) == 0) {
			Operand src = cpu.resolveSrcEA(mode, reg, size);
			return new Operand[] {src, cpu.resolveDstEA(0, opcode >> 9 & 7, size)};
		}
		return new Operand[] {cpu.resolveSrcEA(0, opcode >> 9 & 7, size), cpu.resolveDstEA(mode, reg, size)};
	}

	/** Clock cycles of the forms <ea>,Dn and Dn,<ea>. */
	static int cycles(int opcode, Operand[] operands, Size size) {
		boolean toMemory = (opcode & 0x100) != 0, isLong = size == Size.LONG;
		Operand ea = operands[toMemory ? 1 : 0];
		int index = ea.index();
		// Dn,<ea> costs 4 or 8 to a data register, else 8 or 12 plus ea time. <ea>,Dn costs 4, or
		// for long 8 from Dn, An or immediate and 6 from memory, plus ea time.
		if (toMemory) return index == 0 ? (isLong ? 8 : 4) : (isLong ? 12 : 8) + m68kCore.eaCycles(index, size);
		return (isLong ? (index < 2 || index == 11 ? 8 : 6) : 4) + m68kCore.eaCycles(index, size);
	}

	/** Clock cycles of an immediate operation on dst. */
	static int immediateCycles(Operand dst, Size size) {
		return dst.index() == 0 ? (size == Size.LONG ? 16 : 8) : (size == Size.LONG ? 20 : 12) + m68kCore.eaCycles(dst.index(), size);
	}

	/** Clock cycles of a read-modify-write of one operand: 4 or dnLong on a data register. */
	static int modifyCycles(Operand dst, Size size, int dnLong) {
		return dst.index() == 0 ? (size == Size.LONG ? dnLong : 4) : (size == Size.LONG ? 12 : 8) + m68kCore.eaCycles(dst.index(), size);
	}

	/** "name.size src,dst" of the forms <ea>,Dn and Dn,<ea>. */
	static DisassembledInstruction disassembleDn(m68kCpu cpu, int address, int opcode, String name) {
		int reg = opcode >> 9 & 7, ea = opcode & 0x3F;
		boolean toMemory = (opcode & 0x100) != 0;
		// A register number below 8 is already the ea of Dn, mode 0.
		return disassemble(cpu, address, opcode, name + size(opcode).ext(), size(opcode), toMemory ? reg : ea, toMemory ? ea : reg);
	}

	/** "mnemonic src,dst" for the effective addresses src and dst (mode << 3 | reg, -1 for none), whose extension words follow in that order. */
	static DisassembledInstruction disassemble(m68kCpu cpu, int address, int opcode, String mnemonic, Size size, int src, int dst) {
		DisassembledOperand op1 = src < 0 ? null : cpu.disassembleEA(address + 2, src >> 3, src & 7, size);
		return disassemble(cpu, address, opcode, mnemonic, size, op1, dst);
	}

	/** "mnemonic op1,dst", or "mnemonic dst" without op1. */
	static DisassembledInstruction disassemble(m68kCpu cpu, int address, int opcode, String mnemonic, Size size, DisassembledOperand op1, int dst) {
		// The destination's words follow the source's; with no op1, op2 becomes the only operand.
		int next = address + 2 + (op1 == null ? 0 : op1.bytes);
		DisassembledOperand op2 = dst < 0 ? null : cpu.disassembleEA(next, dst >> 3, dst & 7, size);
		return op1 == null ? new DisassembledInstruction(address, opcode, mnemonic, op2) : new DisassembledInstruction(address, opcode, mnemonic, op1, op2);
	}
}
