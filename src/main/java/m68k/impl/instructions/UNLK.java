/*
 * Emulates the 68k UNLK instruction. register maps the eight opcodes 0x4E58 to 0x4E5F onto one
 * shared Instruction that forwards to unlk and disassembleOp; the opcode's low three bits pick the
 * address register. unlk copies that register into A7 and then pops a long into it, so the two
 * writes must happen in that order.
 */
package m68k.impl.instructions;

import m68k.impl.DisassembledInstruction;
import m68k.impl.DisassembledOperand;
import m68k.impl.Instruction;
import m68k.impl.InstructionHandler;
import m68k.impl.InstructionSet;
import m68k.impl.m68kCpu;

public class UNLK implements InstructionHandler {
	
	protected final m68kCpu cpu;
	
	public UNLK(m68kCpu cpu) {
		this.cpu = cpu;
	}
	
	@Override
	public final void register(InstructionSet is) {

		int base = 0x4E58;
		Instruction i = new Instruction() {
			public int execute(int opcode) { return unlk(opcode); }
			public DisassembledInstruction disassemble(int address, int opcode) { return disassembleOp(address, opcode); }
		};
		for(int reg=0;reg<8;reg++) {
			is.addInstruction(base+reg, i);
		}
	}

	protected int unlk(int opcode) {
		// restore frame pointer as new stack pointer
		int reg = opcode&0x0007;
		cpu.setAddrRegisterLong(7, cpu.getAddrRegisterLong(reg));
		// read back old frame pointer stored on stack and reset it
		cpu.setAddrRegisterLong(reg, cpu.popLong());
		// The 68000, 68008 and 68010 take 12 cycles; any other version gets 0.
		switch(cpu.getCpuVersion()) {
		case 68000 : return 12;
		case 68008 : return 12;
		case 68010 : return 12;
		}
		return 0;
	}
	
	public final DisassembledInstruction disassembleOp(int address, int opcode) {
		DisassembledOperand src = new DisassembledOperand("a"+(opcode&0x0007));
		return new DisassembledInstruction(address, opcode, "unlk", src);
	}
}
