/*
 * Runs register exchange and halves swap, sign extension, clear, test and test-and-set. register
 * builds each Instruction with instruction() from an execute method and a disassembler. CLR and
 * TST get one Instruction per size, with the size captured in the lambda. Flag updates go through
 * MOVE.setNZ, which sets N and Z and clears V and C.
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
 * EXG, SWAP, EXT, CLR, TST and TAS.
 */
public class MISC implements InstructionHandler {

	protected final m68kCpu cpu;

	public MISC(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction exg = instruction(this::exg, (address, op) -> new DisassembledInstruction(address, op, "exg",
			new DisassembledOperand(((op & 0xF8) == 0x48 ? "a" : "d") + ((op >> 9) & 7)),
			new DisassembledOperand(((op & 0xF8) == 0x40 ? "d" : "a") + (op & 7))));
		Instruction swap = instruction(this::swap, (address, op) -> new DisassembledInstruction(address, op, "swap", new DisassembledOperand("d" + (op & 7))));
		Instruction ext = instruction(this::ext, (address, op) -> new DisassembledInstruction(address, op,
			(op & 0x40) != 0 ? "ext.l" : "ext.w", new DisassembledOperand("d" + (op & 7))));
		Instruction tas = instruction(this::tas, (address, op) -> new DisassembledInstruction(address, op, "tas",
			cpu.disassembleEA(address + 2, (op >> 3) & 7, op & 7, Size.BYTE)));
		for (int reg = 0; reg < 8; reg++) {
			is.addInstruction(0x4840 | reg, swap);
			is.addInstruction(0x4880 | reg, ext);
			is.addInstruction(0x48C0 | reg, ext);
			for (int y = 0; y < 8; y++) {
				// The three EXG opmodes are data-data (0x40), address-address (0x48) and
				// data-address (0x88).
				is.addInstruction(0xC140 | reg << 9 | y, exg);
				is.addInstruction(0xC148 | reg << 9 | y, exg);
				is.addInstruction(0xC188 | reg << 9 | y, exg);
			}
		}
		for (int s = 0; s < 3; s++) {
			Size size = Size.fromEncoding(s);
			Instruction clr = instruction(op -> clrOrTst(op, size, true), (address, op) -> disassembleOp(address, op, "clr", size));
			Instruction tst = instruction(op -> clrOrTst(op, size, false), (address, op) -> disassembleOp(address, op, "tst", size));
			for (int ea = 0; ea < 64; ea++) {
				if (eaAllowed(ea >> 3, ea & 7, EA_DATA_ALTERABLE)) {
					is.addInstruction(0x4200 | s << 6 | ea, clr);
					is.addInstruction(0x4A00 | s << 6 | ea, tst);
					is.addInstruction(0x4AC0 | ea, tas);
				}
			}
		}
	}

	protected int exg(int opcode) {
		int x = (opcode >> 9) & 7, y = opcode & 7;
		switch (opcode & 0xF8) {
			case 0x40: {
				int value = cpu.getDataRegisterLong(x);
				cpu.setDataRegisterLong(x, cpu.getDataRegisterLong(y));
				cpu.setDataRegisterLong(y, value);
				break;
			}
			case 0x48: {
				int value = cpu.getAddrRegisterLong(x);
				cpu.setAddrRegisterLong(x, cpu.getAddrRegisterLong(y));
				cpu.setAddrRegisterLong(y, value);
				break;
			}
			// This covers opmode 0x88: Dx is exchanged with Ay.
			default: {
				int value = cpu.getDataRegisterLong(x);
				cpu.setDataRegisterLong(x, cpu.getAddrRegisterLong(y));
				cpu.setAddrRegisterLong(y, value);
			}
		}
		return 6;
	}

	protected int swap(int opcode) {
		int value = cpu.getDataRegisterLong(opcode & 7);
		// The two halves are exchanged, and >>> avoids sign fill. For example, 0x12345678 becomes
		// 0x56781234.
		value = value << 16 | value >>> 16;
		cpu.setDataRegisterLong(opcode & 7, value);
		MOVE.setNZ(cpu, value, Size.LONG);
		return 4;
	}

	protected int ext(int opcode) {
		int reg = opcode & 7;
		if ((opcode & 0x40) != 0) {
			// EXT.L sign-extends the low word to 32 bits. For example, 0x0000FF80 becomes
			// 0xFFFFFF80.
			cpu.setDataRegisterLong(reg, cpu.getDataRegisterWordSigned(reg));
			MOVE.setNZ(cpu, cpu.getDataRegisterLong(reg), Size.LONG);
		} else {
			// EXT.W writes only the low word, so the upper word is kept. For example, 0x12340080
			// becomes 0x1234FF80, and the flags come from the word.
			cpu.setDataRegisterWord(reg, cpu.getDataRegisterByteSigned(reg));
			MOVE.setNZ(cpu, cpu.getDataRegisterLong(reg), Size.WORD);
		}
		return 4;
	}

	protected int clrOrTst(int opcode, Size size, boolean clear) {
		Operand op = cpu.resolveDstEA((opcode >> 3) & 7, opcode & 7, size);
		// For CLR the flags come from 0, which sets Z and clears N.
		int value = clear ? 0 : op.get();
		if (clear) op.set(0);
		MOVE.setNZ(cpu, value, size);
		if (!clear) return 4 + eaCycles(op.index(), size);
		// CLR to a data register costs 6 clocks for long and 4 otherwise. Memory costs 12 or 8
		// plus the EA time.
		if (op.index() == 0) return size == Size.LONG ? 6 : 4;
		return (size == Size.LONG ? 12 : 8) + eaCycles(op.index(), size);
	}

	protected int tas(int opcode) {
		Operand op = cpu.resolveDstEA((opcode >> 3) & 7, opcode & 7, Size.BYTE);
		int value = op.get();
		// Flags come from the byte before bit 7 is set. For example, 0x05 leaves N and Z clear and
		// stores 0x85.
		MOVE.setNZ(cpu, value, Size.BYTE);
		op.set(value | 0x80);
		return op.index() == 0 ? 4 : 14 + eaCycles(op.index(), Size.BYTE);
	}

	public final DisassembledInstruction disassembleOp(int address, int opcode, String mnemonic, Size size) {
		return new DisassembledInstruction(address, opcode, mnemonic + size.ext(), cpu.disassembleEA(address + 2, (opcode >> 3) & 7, opcode & 7, size));
	}
}
