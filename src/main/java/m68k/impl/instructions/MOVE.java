/*
 * Data moves: general MOVE and MOVEA between two EAs, MOVEQ, and moves to or from CCR, SR and USP.
 * register enumerates every allowed source and destination pair for each size. move reads the
 * source before resolving the destination, so extension words are consumed in stream order. setNZ
 * and privilegeViolation are static helpers that other handlers call too.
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
 * MOVE, MOVEA, MOVEQ, MOVE to CCR, MOVE to and from SR, MOVE USP.
 */
public class MOVE implements InstructionHandler {

	protected final m68kCpu cpu;

	public MOVE(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		// 00ss RRRMMM mmmrrr: size 01 byte, 11 word, 10 long; the destination has its register before its mode.
		Size[] sizes = { null, Size.BYTE, Size.LONG, Size.WORD };
		// s goes into bits 13-12, and sizes maps it: 1 is byte, 2 is long, 3 is word.
		for (int s = 1; s < 4; s++) {
			Size size = sizes[s];
			Instruction i = instruction(op -> move(op, size), (address, op) -> disassembleMove(address, op, size));
			for (int src = 0; src < 64; src++) {
				for (int dst = 0; dst < 64; dst++) {
					// The destination field holds the register in its top three bits, so dst & 7
					// is the mode. Byte moves exclude address registers on both sides.
					if (eaAllowed(src >> 3, src & 7, size == Size.BYTE ? EA_DATA : EA_ALL)
							&& eaAllowed(dst & 7, dst >> 3, size == Size.BYTE ? EA_DATA_ALTERABLE : EA_ALTERABLE)) {
						is.addInstruction(s << 12 | dst << 6 | src, i);
					}
				}
			}
		}
		Instruction moveq = instruction(this::moveq, (address, op) -> new DisassembledInstruction(address, op, "moveq",
			new DisassembledOperand("#" + hex((byte) (int) op)), new DisassembledOperand("d" + ((op >> 9) & 7))));
		for (int op = 0x7000; op < 0x8000; op++) {
			// Bit 8 must be clear for MOVEQ.
			if ((op & 0x100) == 0) is.addInstruction(op, moveq);
		}
		Instruction toCcr = instruction(this::moveToCcr, (address, op) -> disassembleSR(address, op, "ccr", true));
		Instruction toSr = instruction(this::moveToSr, (address, op) -> disassembleSR(address, op, "sr", true));
		Instruction fromSr = instruction(this::moveFromSr, (address, op) -> disassembleSR(address, op, "sr", false));
		for (int ea = 0; ea < 64; ea++) {
			if (eaAllowed(ea >> 3, ea & 7, EA_DATA)) {
				is.addInstruction(0x44C0 | ea, toCcr);
				is.addInstruction(0x46C0 | ea, toSr);
			}
			if (eaAllowed(ea >> 3, ea & 7, EA_DATA_ALTERABLE)) is.addInstruction(0x40C0 | ea, fromSr);
		}
		Instruction usp = instruction(this::moveUsp, (address, op) -> {
			DisassembledOperand an = new DisassembledOperand("a" + (op & 7)), reg = new DisassembledOperand("usp");
			return new DisassembledInstruction(address, op, "move.l", (op & 8) == 0 ? an : reg, (op & 8) == 0 ? reg : an);
		});
		// 0x4E60-0x4E67 copy An to USP, and 0x4E68-0x4E6F copy USP to An.
		for (int op = 0x4E60; op < 0x4E70; op++) {
			is.addInstruction(op, usp);
		}
	}

	/** N and Z from the value of the size, V and C cleared, X kept. */
	static void setNZ(m68kCpu cpu, int value, Size size) {
		// All four flags are cleared first, so only the two tests below set anything.
		cpu.clrFlags(m68kCpu.N_FLAG | m68kCpu.Z_FLAG | m68kCpu.V_FLAG | m68kCpu.C_FLAG);
		if ((value & size.mask()) == 0) cpu.setFlags(m68kCpu.Z_FLAG);
		if ((value & size.msb()) != 0) cpu.setFlags(m68kCpu.N_FLAG);
	}

	/** In user mode raises the privilege violation and returns true. */
	static boolean privilegeViolation(m68kCpu cpu) {
		if (cpu.isSupervisorMode()) return false;
		cpu.raisePrivilegeException();
		return true;
	}

	protected int move(int opcode, Size size) {
		Operand src = cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, size);
		int value = src.get();
		int dstMode = (opcode >> 6) & 7, dstReg = (opcode >> 9) & 7;
		// Destination mode 1 is MOVEA.
		if (dstMode == 1) {
			// MOVEA: the word is sign-extended to the whole register, the flags are kept
			cpu.setAddrRegisterLong(dstReg, size.signExtend(value));
			return 4 + eaCycles(src.index(), size);
		}
		Operand dst = cpu.resolveDstEA(dstMode, dstReg, size);
		dst.set(value);
		setNZ(cpu, value, size);
		// A -(An) destination (index 4) is charged like (An) (index 2). For example, MOVE.W
		// D0,-(A1) costs 4 + 0 + the index-2 time.
		return 4 + eaCycles(src.index(), size) + eaCycles(dst.index() == 4 ? 2 : dst.index(), size);
	}

	protected int moveq(int opcode) {
		// For example, MOVEQ #-1 takes 0xFF and stores 0xFFFFFFFF, setting N.
		int value = (byte) opcode;
		cpu.setDataRegisterLong((opcode >> 9) & 7, value);
		setNZ(cpu, value, Size.LONG);
		return 4;
	}

	protected int moveToCcr(int opcode) {
		Operand src = cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, Size.WORD);
		cpu.setCCRegister(src.get());
		return 12 + eaCycles(src.index(), Size.WORD);
	}

	protected int moveToSr(int opcode) {
		// The privilege check comes before the EA is resolved, so a violation consumes no
		// extension words and applies no address update.
		if (privilegeViolation(cpu)) return 34;
		Operand src = cpu.resolveSrcEA((opcode >> 3) & 7, opcode & 7, Size.WORD);
		cpu.setSR(src.get());
		return 12 + eaCycles(src.index(), Size.WORD);
	}

	protected int moveFromSr(int opcode) {
		Operand dst = cpu.resolveDstEA((opcode >> 3) & 7, opcode & 7, Size.WORD);
		dst.set(cpu.getSR());
		return dst.index() == 0 ? 6 : 8 + eaCycles(dst.index(), Size.WORD);
	}

	protected int moveUsp(int opcode) {
		if (privilegeViolation(cpu)) return 34;
		// Bit 3 clear copies An into USP, and set copies USP into An.
		if ((opcode & 8) == 0) {
			cpu.setUSP(cpu.getAddrRegisterLong(opcode & 7));
		} else {
			cpu.setAddrRegisterLong(opcode & 7, cpu.getUSP());
		}
		return 4;
	}

	/** MOVE to CCR or SR (toRegister) or from SR. */
	private DisassembledInstruction disassembleSR(int address, int opcode, String register, boolean toRegister) {
		DisassembledOperand ea = cpu.disassembleEA(address + 2, (opcode >> 3) & 7, opcode & 7, Size.WORD);
		DisassembledOperand reg = new DisassembledOperand(register);
		return new DisassembledInstruction(address, opcode, "move.w", toRegister ? ea : reg, toRegister ? reg : ea);
	}

	public final DisassembledInstruction disassembleMove(int address, int opcode, Size size) {
		DisassembledOperand src = cpu.disassembleEA(address + 2, (opcode >> 3) & 7, opcode & 7, size);
		int dstMode = (opcode >> 6) & 7;
		// The destination's extension words follow the source's, so they are read src.bytes
		// further on.
		DisassembledOperand dst = cpu.disassembleEA(address + 2 + src.bytes, dstMode, (opcode >> 9) & 7, size);
		return new DisassembledInstruction(address, opcode, (dstMode == 1 ? "movea" : "move") + size.ext(), src, dst);
	}
}
