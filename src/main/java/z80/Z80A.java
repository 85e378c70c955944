/*
 * Z80 variant on top of z80Core with a 16-bit address mask and a nominal 4 MHz clock, which
 * setFrequency can replace. The constructors store the memory and I/O spaces, either of which may
 * be null through the shorter overloads, before calling reset.
 */
package z80;

import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

import z80.impl.z80Core;
import z80.impl.z80Disassembler;

public class Z80A extends z80Core {
	
	z80Disassembler dis;
	
	public Z80A() {
		this(null, null);
	}
	
	public Z80A(AddressSpace as) {
		this(as, null);
	}
	
	public Z80A(AddressSpace as, InOutSpace ios) {
		mem = as;
		io = ios;
		execDone = false;
		frequency = getNominalFrequency();
		reset();
	}

	public int getAddressMask() {
		return 0xFFFF;
	}
	
	public String getProcessorName() {
		return "Zilog Z80A";
	}

	public String getProcessorNameShort() {
		return "Z80A";
	}
	
	public final int getNominalFrequency() {
		return 4000000;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public void setFrequency(int clock) {
		frequency = clock;
	}

	public void disassemble(int address) {
		// The disassembler is built over mem on first use; the three format methods read dis, so
		// disassemble must run before any of them.
		if(dis==null) {
			dis = new z80Disassembler(mem);
		}
		dis.disassemble(address);
	}
	
	public String formatInstruction() {
		return dis.longFormat();
	}
	
	public String formatInstruction(int level) {
		return dis.longFormat(level);
	}
	
	public String shortFormat() {
		return dis.shortFormat();
	}	 
}
