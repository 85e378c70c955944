/*
 * Runs the compare family: Dn against an EA, An against an EA, memory to memory with
 * postincrement, and immediate against an EA. Each execute method fetches its two operands and
 * hands them to compare. compare passes dst - src to ADD.flags, so only the condition codes change
 * and no operand is written. Each form returns its own clock count.
 */
package m68k.impl.instructions;

import m68k.impl.DisassembledInstruction;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.Operand;
import m68k.impl.Size;
import m68k.impl.m68kCore;
import m68k.impl.m68kCpu;

/**
 * CMP, CMPA, CMPI and CMPM: a subtraction that only sets N Z V C.
 */
public class CMP implements InstructionHandler {

	protected final m68kCpu cpu;

	public CMP(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction dn = new Instruction() {
			public int execute(int opcode) { return cmp(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = ADD.size(opcode);
				// The destination Dn is passed as EA index reg, which is mode 0.
				return ADD.disassemble(cpu, address, opcode, "cmp" + size.ext(), size, opcode & 0x3F, opcode >> 9 & 7);
			}
		};
		Instruction address = new Instruction() {
			public int execute(int opcode) { return cmpa(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = (opcode & 0x100) != 0 ? Size.LONG : Size.WORD;
				// 8 | reg encodes mode 1, so An is shown as the destination.
				return ADD.disassemble(cpu, address, opcode, "cmpa" + size.ext(), size, opcode & 0x3F, 8 | opcode >> 9 & 7);
			}
		};
		Instruction memory = new Instruction() {
			public int execute(int opcode) { return cmpm(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = ADD.size(opcode);
				// 0x18 | reg encodes mode 3, (An)+, for both operands.
				return ADD.disassemble(cpu, address, opcode, "cmpm" + size.ext(), size, 0x18 | opcode & 7, 0x18 | opcode >> 9 & 7);
			}
		};
		Instruction immediate = new Instruction() {
			public int execute(int opcode) { return cmpi(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				Size size = ADD.size(opcode);
				// 0x3C is mode 7, register 4: the immediate operand.
				return ADD.disassemble(cpu, address, opcode, "cmpi" + size.ext(), size, 0x3C, opcode & 0x3F);
			}
		};
		for (int s = 0; s < 3; s++) {
			int sized = s << 6;
			for (int reg = 0; reg < 8; reg++) {
				int op = 0xB000 | reg << 9 | sized;
				// The byte form takes only data modes, and the word and long forms take every
				// mode.
				ADD.forEA(s == 0 ? m68kCore.EA_DATA : m68kCore.EA_ALL, ea -> is.addInstruction(op | ea, dn));
				for (int y = 0; y < 8; y++) {
					// Bit 8 set with the mode field at 001 selects CMPM, with Ay in the low bits
					// and Ax in bits 11-9.
					is.addInstruction(op | 0x108 | y, memory);
				}
			}
			ADD.forEA(m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x0C00 | sized | ea, immediate));
		}
		for (int reg = 0; reg < 8; reg++) {
			int op = 0xB0C0 | reg << 9;
			ADD.forEA(m68kCore.EA_ALL, ea -> is.addInstruction(op | ea, address));
			// 0xB0C0 is the word form of CMPA, and adding 0x100 gives the long form.
			ADD.forEA(m68kCore.EA_ALL, ea -> is.addInstruction(op | 0x100 | ea, address));
		}
	}

	private int cmp(int opcode) {
		Size size = ADD.size(opcode);
		Operand src = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, size);
		compare(size, src.get(), cpu.getDataRegisterLong(opcode >> 9 & 7));
		return (size == Size.LONG ? 6 : 4) + m68kCore.eaCycles(src.index(), size);
	}

	private int cmpa(int opcode) {
		Size size = (opcode & 0x100) != 0 ? Size.LONG : Size.WORD;
		Operand src = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, size);
		// The source is sign-extended and compared as a long. For example, CMPA.W #$FFFF,A0
		// compares 0xFFFFFFFF with A0.
		compare(Size.LONG, src.getSigned(), cpu.getAddrRegisterLong(opcode >> 9 & 7));
		return 6 + m68kCore.eaCycles(src.index(), size);
	}

	private int cmpm(int opcode) {
		Size size = ADD.size(opcode);
		// The source (Ay)+ is read and incremented first. So CMPM.W (A0)+,(A0)+ compares the word
		// at A0+2 with the word at A0.
		int src = cpu.resolveSrcEA(3, opcode & 7, size).get();
		compare(size, src, cpu.resolveSrcEA(3, opcode >> 9 & 7, size).get());
		return size == Size.LONG ? 20 : 12;
	}

	private int cmpi(int opcode) {
		Size size = ADD.size(opcode);
		// The immediate is fetched before the destination EA because its words come first in the
		// instruction stream.
		int src = cpu.resolveSrcEA(7, 4, size).get();
		// The destination is resolved as a source because a compare never writes it.
		Operand dst = cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, size);
		compare(size, src, dst.get());
		return dst.index() == 0 ? (size == Size.LONG ? 14 : 8) : (size == Size.LONG ? 12 : 8) + m68kCore.eaCycles(dst.index(), size);
	}

	private void compare(Size size, int src, int dst) {
		ADD.flags(cpu, size, src, dst, dst - src, true, false, false);
	}
}
