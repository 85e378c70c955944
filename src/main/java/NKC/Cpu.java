/*
 * Contract through which the emulator drives a processor core: it wires the core to memory and I/O
 * spaces, resets it and steps it, and disassembles it for tracing. The core reports a call-nesting
 * level that the step-out and step-over logic relies on.
 */
package NKC;

import NKC.memory.AddressSpace;
import NKC.memory.InOutSpace;

public interface Cpu {

	public void setAddressSpace(AddressSpace mem);
	public AddressSpace getAddressSpace();
	public void setInOutSpace(InOutSpace ios);
	public InOutSpace getInOutSpace();
	
	public void reset();
	public int execute();
	public void stop();	
	
	public int getPC();
	public void disassemble(int addr);
	public String formatInstruction();
	public String formatInstruction(int callLevel);
	public String shortFormat();
	
	public int getNominalFrequency();
	public void setFrequency(int freq);
	public int getFrequency();
	
	public String getProcessorName();
	public String getProcessorNameShort();
	 
	public int getAddressMask();
	
	public int getCallLevel();
	public void incrementCallLevel();
	public void decrementCallLevel();
	
	/**
	 * When true, devices are registered in the I/O space, and otherwise in the memory space.
	 */
	public boolean hasPorts();
	
	
}
