/*
 * Turns Z80 memory dumps into an assembler listing by making two passes over one address range.
 * Files are loaded read-only into a 64K memory space that the disassembler also reads. Pass 1 runs
 * the disassembler with label generation on and keeps no text. Pass 2 repeats the walk and writes
 * each label memory holds before that instruction's line. generateOutput places pass 2 between an
 * optional header and an optional footer of labels, and saveOutput runs both passes and writes the
 * result to a file.
 */
package z80.impl;

import NKC.memory.MemorySpace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class z80Analyzer {
	
	private String filename;						// name of file that is to be analyzed
	private int startaddress;						// startaddress of memory dump that is to disassembled
	private int endaddress; 						// last address that is disassembled
	private int entrypoint;							// entry point address, gets the label START

	private final MemorySpace memory;				// memory space where the dump is loaded to
	private final z80Disassembler dis;				// disassembler
	
	private final StringBuilder output;				// output, contains result when analysis is complete
	
	private boolean outputWithHeader = true;			// if true, file with disassembled code will get a header
	private boolean outputWithFooter = false;			// if true, file with disassembled code will get a footer
	
	// Default values
	private static final String  separator = "------------------------------------------------------------";
	private static final String  newline = "\n";

	// --------------------------------------------------------------------------------------------
	
	public z80Analyzer() {
		this.memory = new MemorySpace(64);
		// All addresses from 0 to 65535 start out read-only, before any dump is loaded.
		memory.setROM(0, 65535);
		this.dis = new z80Disassembler(memory);
		output = new StringBuilder();
	}
	
	// --------------------------------------------------------------------------------------------
	
	public void loadFile(int start, int end, int entry, String fname) {
		// Each load replaces the file name, range and entry point, so after several loads the
		// header shows only the last one.
		filename = fname;
		startaddress = start;
		endaddress = end;
		entrypoint = entry;
		memory.setROM(start, end, fname);
	}
	
	public void setStartAddress(int start) {
		this.startaddress = start;
	}
	
	public void setEndAddress(int end) {
		this.endaddress = end;
	}

	public void setEntryPoint(int entry) {
		this.entrypoint = entry;
	}

	private void checkForLabel(int addr) {
		String label = memory.getLabel(addr);
		if(label!=null) {
			output.append(label).append(":\n");
		}
	}
	
	private void test() {
		// Two 8K dumps (0x1FFF - 0x0000 + 1 = 0x2000 bytes each) fill 0x0000 to 0x3FFF. The second
		// load leaves the entry point at 0x2000, and the range is then narrowed to 0x0000 to
		// 0x2B00.
		loadFile(0x0000, 0x1FFF, 0x0000, "Z80/Z80_EGRUND20.BIN");
		loadFile(0x2000, 0x3FFF, 0x2000, "Z80/Z80_VOLL_GOMOKU_2000H.BIN");
		memory.addLabel(0x2000, "GOMOKU");
		setStartAddress(0x0000);
		setEndAddress(0x2B00);
		doPass1();
		configureOutput(true, false);
		dis.setUseLabels(true);
		generateOutput();
		System.out.println(output.toString());
	}
	
	// --------------------------------------------------------------------------------------------

	private void doPass1() {
		// The entry point is labeled before the walk, so it gets a label even if no instruction
		// refers to it.
		memory.addLabel(entrypoint, "START");
		int addr;
		dis.setGenerateLabels(true);
		// The walk steps by the length of the instruction just decoded, so a 3-byte instruction at
		// 0x0100 leads to 0x0103. The last instruction may start at endaddress and run past it.
		for(addr = startaddress; addr<=endaddress; addr += dis.getInstructionLength()) {
			dis.disassemble(addr);
		}
		dis.setGenerateLabels(false);
	}
	
	// --------------------------------------------------------------------------------------------
	
	private String doPass2() {
		StringBuilder out = new StringBuilder();
		int addr;
		String label;
		for(addr = startaddress; addr<=endaddress; ) {
			// check for labels at this address
			label = memory.getLabel(addr);
			if(label!=null) {
				out.append(label).append(":").append(newline);
			}
			dis.disassemble(addr);
			addr += dis.getInstructionLength();
			out.append(dis.assemblerFormat()).append(newline);
	}
		return out.toString();
	}
	
	// --------------------------------------------------------------------------------------------
	
	public void configureOutput(boolean withHeader, boolean withFooter) {
		this.outputWithHeader = withHeader;
		this.outputWithFooter = withFooter;
	}
	
	// --------------------------------------------------------------------------------------------
	
	private void generateOutput() {
		// This appends to the shared output without clearing it, so a second call adds a second
		// listing after the first.
		if(outputWithHeader) {
			output.append(generateHeader());
		}
		output.append(doPass2());
		if(outputWithFooter) {
			output.append(generateFooter());
		}
	}
	
	// --------------------------------------------------------------------------------------------
	
	public void saveOutput(File file) throws IOException {
		// Pass 1 first, so backward jump targets carry their labels too; the listing is written alone.
		doPass1();
		output.setLength(0);
		generateOutput();
		Files.writeString(file.toPath(), output);
	}

	
	private String generateHeader() {
		// Every header line starts with the disassembler's comment prefix, and addresses print as
		// four hex digits, such as 0x2B00.
		String prefix = dis.getCommentPrefix();
		StringBuilder head = new StringBuilder();
		head.append(prefix).append(separator).append(newline);
		head.append(prefix).append("Filename     : ").append(filename).append(newline);
		head.append(prefix).append("Startaddress : ").append(String.format("0x%04X", startaddress)).append(newline);
		head.append(prefix).append("Endaddress   : ").append(String.format("0x%04X", endaddress)).append(newline);
		head.append(prefix).append("Entrypoint   : ").append(String.format("0x%04X", entrypoint)).append(newline);
		head.append(prefix).append(separator).append(newline);
		return head.toString();
	}
	
	private String generateFooter() {
		String prefix = dis.getCommentPrefix();
		StringBuilder foot = new StringBuilder();
		foot.append(prefix).append(separator).append(newline);
		HashMap<Integer, MemorySpace.Label> labels = memory.getLabels();
		ArrayList<Integer> sortedKeys = new ArrayList<>(labels.keySet());
		Collections.sort(sortedKeys); 
		String line = "";
		for(int i=0;i<sortedKeys.size();i++) {
			int addr = sortedKeys.get(i);
			// Names are padded to 16 characters so that the second entry on a line lines up;
			// longer names are not cut.
			String name = String.format("%-16s", labels.get(addr).getName());
			String type = labels.get(addr).getType().toString();
			// Labels come in ascending address order. An even position starts a line and an odd
			// one completes and flushes it. With three labels, for example, there is one line of
			// two, and the last single entry is flushed after the loop.
			if((i%2) == 0) {
				line = String.format("%04X", addr) + "  " + type + "  " + name;
			} else {
				line = line + String.format("%04X", addr) + "  " + type + "  " + name;
				foot.append(prefix).append(line).append(newline);
				line = "";
			}
		}
		if( ! line.isEmpty()) {
			foot.append(prefix).append(line).append(newline);
		}
		foot.append(prefix).append(separator).append(newline);
		return foot.toString();
	}
	
	// --------------------------------------------------------------------------------------------
	
	public static void main(String[] args) throws IOException {
		z80Analyzer an = new z80Analyzer();
		an.test();
	}
}
