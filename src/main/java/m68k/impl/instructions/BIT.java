/*
 * Registers and executes the four single-bit instructions, in the dynamic form (bit 8 set, bit
 * number in Dn) and the static form (opcode base 0x0800, bit number in the word after the opcode).
 * Opcode bits 7-6 pick the operation and index NAMES. All opcodes share one Instruction whose
 * execute calls bit and whose disassemble decodes the bit source. bit tests the bit into Z, writes
 * the operand back for types 1-3 and returns the clock count.
 */
package m68k.impl.instructions;

import static m68k.impl.m68kCpu.Z_FLAG;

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
 * BTST, BCHG, BCLR and BSET with the bit number in Dn or immediate: Z is set when the bit was 0.
 */
public class BIT implements InstructionHandler {

	private static final String[] NAMES = {"btst", "bchg", "bclr", "bset"};

	protected final m68kCpu cpu;

	public BIT(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		Instruction i = new Instruction() {
			public int execute(int opcode) { return bit(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) {
				// The static form takes its bit number from the low byte of the following word,
				// and that operand counts 2 bytes.
				DisassembledOperand bit = (opcode & 0x100) != 0 ? new DisassembledOperand("d" + (opcode >> 9 & 7))
						: new DisassembledOperand("#" + (cpu.readMemoryWord(address + 2) & 0xFF), 2);
				return ADD.disassemble(cpu, address, opcode, NAMES[opcode >> 6 & 3], size(opcode), bit, opcode & 0x3F);
			}
		};
		for (int type = 0; type < 4; type++) {
			int op = type << 6;
			for (int reg = 0; reg < 8; reg++) {
				int dynamic = 0x0100 | reg << 9 | op;
				ADD.forEA(type == 0 ? m68kCore.EA_DATA : m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(dynamic | ea, i));
			}
			// the static BTST takes no immediate operand
			ADD.forEA(type == 0 ? m68kCore.EA_DATA & 0x7FF : m68kCore.EA_DATA_ALTERABLE, ea -> is.addInstruction(0x0800 | op | ea, i));
		}
	}

	private static Size size(int opcode) {
		// Data register direct (mode 0) works on all 32 bits, and every memory mode works on one
		// byte.
		return (opcode & 0x38) == 0 ? Size.LONG : Size.BYTE;
	}

	private int bit(int opcode) {
		boolean dynamic = (opcode & 0x100) != 0;
		// The static form fetches its bit-number word before the EA is resolved, because that word
		// comes ahead of the EA's extension words.
		int type = opcode >> 6 & 3, bit = dynamic ? cpu.getDataRegisterLong(opcode >> 9 & 7) : cpu.fetchPCWord();
		Size size = size(opcode);
		Operand dst = type == 0 ? cpu.resolveSrcEA(opcode >> 3 & 7, opcode & 7, size) : cpu.resolveDstEA(opcode >> 3 & 7, opcode & 7, size);
		// The bit number is taken modulo 32 or 8. For example, bit 9 on a memory byte gives 9 & 7
		// = 1 and a mask of 0x02.
		int mask = 1 << (bit & (size == Size.LONG ? 31 : 7)), value = dst.get();
		if ((value & mask) == 0) cpu.setFlags(Z_FLAG); else cpu.clrFlags(Z_FLAG);
		if (type != 0) dst.set(type == 1 ? value ^ mask : type == 2 ? value & ~mask : value | mask);
		// The static form costs 4 more clocks for its extension word. For example, BCLR #3,D0
		// takes 4 + 10 = 14.
		int time = dynamic ? 0 : 4;
		if (size == Size.LONG) return time + (type == 0 ? 6 : type == 2 ? 10 : 8);
		return time + (type == 0 ? 4 : 8) + m68kCore.eaCycles(dst.index(), size);
	}
}
