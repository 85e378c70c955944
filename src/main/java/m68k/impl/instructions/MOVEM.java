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
 * MOVEM: registers to memory and memory to registers, word or long.
 */
public class MOVEM implements InstructionHandler {

	protected final m68kCpu cpu;

	public MOVEM(m68kCpu cpu) {
		this.cpu = cpu;
	}

	@Override
	public final void register(InstructionSet is) {
		// 0100 1d00 1s ea: d=1 memory to registers, s=1 long; the register mask word precedes the extension words.
		Instruction i = instruction(this::movem, this::disassembleOp);
		for (int op = 0x4880; op < 0x4D00; op++) {
			int mode = (op >> 3) & 7, reg = op & 7;
			boolean toRegisters = (op & 0x400) != 0;
			// Masking with 0xFB80 keeps only the 0x4880 and 0x4C80 patterns; (An)+ is allowed only
			// for memory to registers, and -(An) only for registers to memory.
			if ((op & 0xFB80) == 0x4880 && (toRegisters ? mode == 3 || eaAllowed(mode, reg, EA_CONTROL)
					: mode == 4 || eaAllowed(mode, reg, EA_CONTROL_ALTERABLE))) {
				is.addInstruction(op, i);
			}
		}
	}

	protected int movem(int opcode) {
		Size size = (opcode & 0x40) != 0 ? Size.LONG : Size.WORD;
		// The mask word is fetched before the EA is resolved, because the EA's extension words
		// follow it.
		int mask = cpu.fetchPCWord();
		int mode = (opcode >> 3) & 7, reg = opcode & 7, step = size.byteCount(), count = 0;
		// For (An)+ and -(An) the register is read directly, so only this method updates it.
		int address = mode == 3 || mode == 4 ? cpu.getAddrRegisterLong(reg) : cpu.resolveSrcEA(mode, reg, size).getAddress();
		if (mode == 4) {
			// -(An): bit 0 is A7 and bit 15 is D0, stored from A7 down; a stored An is its value before the instruction
			for (int bit = 0; bit < 16; bit++) {
				if ((mask & (1 << bit)) == 0) continue;
				address -= step;
				// For example, with mask 0x8001, bit 0 (A7) is stored at the highest address and
				// bit 15 (D0) at the lowest.
				int n = 15 - bit, value = n < 8 ? cpu.getDataRegisterLong(n) : cpu.getAddrRegisterLong(n - 8);
				if (size == Size.LONG) cpu.writeMemoryLong(address, value); else cpu.writeMemoryWord(address, value);
				count++;
			}
			cpu.setAddrRegisterLong(reg, address);
			// Each word moved costs 4 clocks and each long 8; for example, 3 longs cost 8 + 24.
			return 8 + count * step * 2;
		}
		boolean toRegisters = (opcode & 0x400) != 0;
		for (int n = 0; n < 16; n++) {
			if ((mask & (1 << n)) == 0) continue;
			if (toRegisters) {
				// Word loads are sign-extended to 32 bits, data registers included.
				int value = size == Size.LONG ? cpu.readMemoryLong(address) : cpu.readMemoryWordSigned(address);
				if (n < 8) cpu.setDataRegisterLong(n, value); else cpu.setAddrRegisterLong(n - 8, value);
			} else {
				int value = n < 8 ? cpu.getDataRegisterLong(n) : cpu.getAddrRegisterLong(n - 8);
				if (size == Size.LONG) cpu.writeMemoryLong(address, value); else cpu.writeMemoryWord(address, value);
			}
			address += step;
			count++;
		}
		// (An)+: the incremented address wins over a value loaded into An
		if (mode == 3) cpu.setAddrRegisterLong(reg, address);
		// The EA cost is taken at word size less 4, and (An)+ adds nothing.
		return (toRegisters ? 12 : 8) + count * step * 2 + (mode == 3 ? 0 : eaCycles(eaIndex(mode, reg), Size.WORD) - 4);
	}

	/** The register list, as d0-d2/a0; bit 0 is D0 and bit 15 is A7. */
	static String registerList(int mask) {
		StringBuilder list = new StringBuilder();
		for (int n = 0; n < 16; n++) {
			if ((mask & (1 << n)) == 0) continue;
			int last = n;
			while (last % 8 != 7 && (mask & (1 << (last + 1))) != 0) last++;
			if (list.length() > 0) list.append('/');
			list.append(n < 8 ? "d" : "a").append(n % 8);
			if (last > n) list.append('-').append(n < 8 ? "d" : "a").append(last % 8);
			n = last;
		}
		return list.toString();
	}

	public final DisassembledInstruction disassembleOp(int address, int opcode) {
		Size size = (opcode & 0x40) != 0 ? Size.LONG : Size.WORD;
		int mask = cpu.readMemoryWord(address + 2), mode = (opcode >> 3) & 7;
		// The -(An) mask is mirrored so that bit 0 means D0 again; reversing all 32 bits and
		// shifting right by 16 mirrors the low 16.
		if (mode == 4) mask = Integer.reverse(mask) >>> 16;
		DisassembledOperand list = new DisassembledOperand(registerList(mask), 2);
		DisassembledOperand ea = cpu.disassembleEA(address + 4, mode, opcode & 7, size);
		return (opcode & 0x400) != 0 ? new DisassembledInstruction(address, opcode, "movem" + size.ext(), ea, list)
			: new DisassembledInstruction(address, opcode, "movem" + size.ext(), list, ea);
	}
}
