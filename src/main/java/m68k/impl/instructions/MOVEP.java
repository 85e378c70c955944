/*
 * Implements MOVEP. register() installs one handler for every data register, direction/size pair
 * and address register. On execution it moves a data register's word or long to or from every
 * second byte. Those bytes start at An plus a signed 16-bit displacement taken from the
 * instruction stream. Disassembly reads that displacement at address + 2 without moving PC and
 * orders the operands by the direction bit.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCore.*;

import m68k.impl.DisassembledInstruction;
import m68k.impl.DisassembledOperand;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.m68kCpu;

/**
 * MOVEP: a data register word or long to or from every second byte from d16(An).
 */
public class MOVEP implements InstructionHandler {

	protected final m68kCpu cpu;

	public MOVEP(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		// 0000 ddd1 ms00 1aaa: m=1 register to memory, s=1 long
		Instruction i = instruction(this::movep, this::disassembleOp);
		for (int d = 0; d < 8; d++) {
			for (int ms = 0; ms < 4; ms++) {
				for (int a = 0; a < 8; a++) {
					// 0x0108 supplies the fixed bits 8 and 3, d goes into bits 11-9, ms into bits
					// 7-6 and a into bits 2-0; e.g. d=2, ms=3, a=1 gives 0x05C9, a long store of
					// d2 through a1.
					is.addInstruction(0x0108 | d << 9 | ms << 6 | a, i);
				}
			}
		}
	}

	protected int movep(int opcode) {
		// fetchPCWordSigned consumes the extension word, so after this PC points at the next
		// instruction.
		int address = cpu.getAddrRegisterLong(opcode & 7) + cpu.fetchPCWordSigned();
		int reg = (opcode >> 9) & 7, bytes = (opcode & 0x40) != 0 ? 4 : 2;
		int value = cpu.getDataRegisterLong(reg), read = 0;
		// Goes high byte first with the address stepping by 2, so only even or only odd bytes are
		// touched; a long 0x11223344 stored at 0x1000 puts 0x11, 0x22, 0x33, 0x44 at 0x1000,
		// 0x1002, 0x1004, 0x1006.
		for (int i = bytes - 1; i >= 0; i--, address += 2) {
			if ((opcode & 0x80) != 0) {
				// writeMemoryByte keeps only the low 8 bits, so the shifted value needs no mask.
				cpu.writeMemoryByte(address, value >> (8 * i));
			} else {
				// Bytes arrive high first, so shifting left by 8 before each OR rebuilds the
				// big-endian value.
				read = read << 8 | cpu.readMemoryByte(address);
			}
		}
		if ((opcode & 0x80) == 0) {
			// The word form goes through setDataRegisterWord, so the upper 16 bits of Dn stay.
			if (bytes == 4) cpu.setDataRegisterLong(reg, read); else cpu.setDataRegisterWord(reg, read);
		}
		// Fixed counts: the byte accesses add no 68008 bus clocks, only the extension-word fetch
		// does.
		return bytes == 4 ? 24 : 16;
	}

	public final DisassembledInstruction disassembleOp(int address, int opcode) {
		DisassembledOperand mem = new DisassembledOperand(hex(cpu.readMemoryWordSigned(address + 2)) + "(a" + (opcode & 7) + ")", 2);
		DisassembledOperand reg = new DisassembledOperand("d" + ((opcode >> 9) & 7));
		String mnemonic = (opcode & 0x40) != 0 ? "movep.l" : "movep.w";
		return (opcode & 0x80) != 0 ? new DisassembledInstruction(address, opcode, mnemonic, reg, mem)
			: new DisassembledInstruction(address, opcode, mnemonic, mem, reg);
	}
}
