/*
 * Decodes one Z80 instruction at a time from an AddressSpace and renders it as text in one of
 * three layouts. disassemble(addr) records the start address, reads the first byte and dispatches
 * through disassembleOpcode, which hands prefix bytes on to the CB, DD/FD, ED and DD CB/FD CB
 * tables. The operand readers (imm8, imm16, lbl16, ind16, dis8, port8, displ) each consume bytes
 * at memptr, add to inst_len and return operand text, and set() stores the mnemonic and up to two
 * operands in fields. longFormat, assemblerFormat and shortFormat then build their lines from
 * those fields and from the same bytes read again from memory. So disassemble must run before any
 * format call, and each new call replaces the previous result. Jump and call targets can be
 * registered in the AddressSpace's label table and printed by name, so labels found while decoding
 * one instruction show up in the output for others.
 */
package z80.impl;

import NKC.memory.AddressSpace;

/**
 * Decoding and formatting share the mutable fields below, so interleaved calls on one instance
 * from two threads would mix their results.
 */
public class z80Disassembler {
    /**
     * Address of the first byte of the most recently decoded instruction. The formatters use it
     * for the address column and the byte dump, and dis8 and lbl8 use it as the base for relative
     * jump targets.
     */
    private int address;
    /**
     * Read cursor. It starts at address and every reader post-increments it, so after a decode
     * memptr always equals address + inst_len.
     */
    private int memptr;

    /**
     * Number of bytes consumed so far for the current instruction. It starts at 1 for the first
     * opcode byte, and every prefix, displacement or operand read adds its own size. The
     * formatters dump exactly this many bytes.
     */
    private int    inst_len;
    /**
     * Decoded text set by set(). An absent operand is stored as an empty string, which lets the
     * formatters skip the comma. All three fields are null until the first disassemble call.
     */
    private String mnemonic;
    private String operand1;
    private String operand2;

    /**
     * hexPrefix and hexPostfix are joined into String.format patterns, so the default "$" with ""
     * prints "$1234". A '%' in either string would be read as a format specifier.
     */
    private       String hexPrefix  = "$";
    private       String hexPostfix = "";
    /**
     * Written after the label in the longFormat label column only; labels used as operands are
     * printed bare.
     */
    private       String lblPostfix = ":";
    private       String comPrefix  = "; ";
    /**
     * Columns are character positions counted from the start of the line. The padding loops only
     * ever add spaces, so text that already reaches a column is followed by the next field
     * directly, with no gap.
     */
    private       int    col_label  = 20;
    private       int    col_mnem   = 32;
    private       int    col_ops    = 37;
    /**
     * genlabels controls two things: registering target labels in lbl16 and lbl8, and printing the
     * label column in longFormat. uselabels only controls whether operands are replaced by known
     * labels.
     */
    private       boolean genlabels = true;
    private       boolean uselabels = true;

    /**
     * Supplies the bytes (readByte) and the shared label table (getLabel, addLabel) that both the
     * decoder and the formatters use.
     */
    private final AddressSpace mem;

    public z80Disassembler (AddressSpace as)
    {
        // Every formatting option keeps the default given in its field declaration until a setter
        // changes it.
        mem = as;
    }

    public String longFormat()
    {
        // Level 0 adds no nesting bars, so the mnemonic starts exactly at col_mnem.
        return longFormat(0);
    }
    public String longFormat(int level)
    {
        // The line is built left to right. Each loop pads with spaces up to the next column, so
        // the fields line up when they are short enough.
        StringBuilder buffer = new StringBuilder();

        // The address is printed as at least four lowercase hex digits, followed by two spaces.
        buffer.append(String.format("%04x  ", address));
        // The bytes are read again from mem rather than cached, each as "xx " with a trailing
        // space. Example: c3 00 20 at 0x1000 gives "1000  c3 00 20 ", 15 characters, which is then
        // padded to 20.
        for(int i=0; i<inst_len; i++)
        {
            int val = mem.readByte(address+i);
            buffer.append(String.format("%02x ", val));
        }

        while(buffer.length() < col_label) {
            buffer.append(" ");
        }

        // The label column is governed by genlabels, not uselabels. A label appears here only if
        // it is already in the table when this line is formatted, for instance one registered by a
        // jump decoded earlier.
        if(genlabels)
        {
            String label = mem.getLabel(address);

            if(label!=null) {
                buffer.append(label)
                        .append(lblPostfix);
            }
        }

        // Pads to the mnemonic column. A long label may already have passed it, and then the
        // mnemonic follows the label directly.
        while(buffer.length() < col_mnem) {
            buffer.append(" ");
        }

        // Each nesting level adds "| " (two characters) and shifts both the mnemonic and the
        // operand column right by two. Example: level 2 with col_mnem 32 puts "| | " at 32–35, the
        // mnemonic at 36 and the operands at col_ops+4 = 41.
        for(int i=0; i<level; i++) {buffer.append("| ");}
        while(buffer.length() < col_mnem+2*level) {
            buffer.append(" ");
        }

        buffer.append(mnemonic);

        // Operands start at col_ops+2*level when the mnemonic ends before it. With the defaults
        // this leaves five characters for the mnemonic, which fits every mnemonic in the tables
        // here.
        while(buffer.length() < col_ops+2*level) {
            buffer.append(" ");
        }

        // operand1 can be empty (nop, ret), in which case the line ends with the padding spaces.
        // operand2 is only added, after a comma, when it is non-blank.
        buffer.append(operand1);
        if(!operand2.isBlank()) {
            buffer.append(",").append(operand2);
        }

        return buffer.toString();
    }

    /**
     * Uses fixed columns (mnemonic at 8, operands at 13, comment at 32) instead of the col_*
     * settings and prints no label column. Operands still carry the hex style and label names
     * chosen at decode time.
     */
    public String assemblerFormat() {
        StringBuilder buffer = new StringBuilder();

        // The eight-space indent puts the mnemonic at column 8, and the next loop pads it to 13,
        // so a mnemonic of up to five characters leaves the operands aligned.
        buffer.append("        ").append(mnemonic);

        while(buffer.length()<13) {
            buffer.append(" ");
        }

        buffer.append(operand1);
        if(!operand2.isBlank()) {
            buffer.append(",").append(operand2);
        }

        // Pads to column 32 before the trailing comment. Longer operand text pushes the comment
        // right instead of being cut.
        while(buffer.length()<32) {
            buffer.append(" ");
        }

        // The comment marker here is the literal "; ", regardless of the value passed to
        // setCommentPrefix.
        buffer.append("; ");
        // Example: jp at 0x1000 with bytes c3 00 20, labels on, gives "        jp   L_2000" padded
        // to 32, then "; 1000  c3 00 20". The address's trailing space and each byte's leading
        // space make the double gap.
        buffer.append(String.format("%04x ", address));

        // Dumps the same inst_len bytes as longFormat, each with a leading space.
        for(int i=0; i<getInstructionLength(); i++) {
            buffer.append(String.format(" %02x", mem.readByte(address+i)));
        }

        return buffer.toString();
    }

    /**
     * Compact single-line form with no address, bytes or label. An instruction without operands
     * keeps the separating space, so nop gives "nop ".
     */
    public String shortFormat()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(mnemonic)
              .append(" ")
              .append(operand1);

        if(!operand2.isBlank()) {
            buffer.append(",").append(operand2);
        }

        return buffer.toString();
    }

    /**
     * Prefix and postfix style are exclusive: setting a prefix clears the postfix. Example:
     * setHexPrefix("0x") makes imm8 print "0x1a". Operand text is built during disassemble, so the
     * change applies from the next decode, not to the instruction already stored.
     */
    public void setHexPrefix(String s)
    {
        hexPrefix = s;
        hexPostfix = "";
    }

    /**
     * Clears the prefix, so setHexPostfix("h") turns "$1a" into "1ah". Like the prefix, it only
     * affects instructions decoded afterwards.
     */
    public void setHexPostfix(String s)
    {
        hexPostfix = s;
        hexPrefix = "";
    }

    public void setLabelPostfix(String s)
    {
        // Read by longFormat at format time, so it applies to the very next formatted line.
        lblPostfix = s;
    }

    public void setCommentPrefix(String s)
    {
        // Stored here and returned by getCommentPrefix for callers.
        comPrefix = s;
    }

    public String getCommentPrefix() {
        return comPrefix;
    }

    /**
     * Argument order is labels, mnemonic, operands. This overload also switches genlabels on,
     * overriding an earlier setGenerateLabels(false).
     */
    public void setColumns(int labels, int mnemonic, int operands) {
        col_mnem = mnemonic;
        col_label = labels;
        col_ops   = operands;
        genlabels = true;
    }

    /**
     * Switches genlabels off, which removes the label column and stops new labels being
     * registered. col_label keeps its old value and still pads the byte dump.
     */
    public void setColumns(int mnemonic, int operands) {
        col_mnem  = mnemonic;
        col_ops   = operands;
        genlabels = false;
    }

    public void setGenerateLabels(boolean state)
    {
        // Whichever of this and the two setColumns overloads runs last decides genlabels.
        genlabels = state;
    }

    public void setUseLabels(boolean state)
    {
        // Only affects operand substitution in later decodes. Label registration is governed by
        // genlabels alone.
        uselabels = state;
    }

    /**
     * The result is returned only through the fields, and the next instruction starts at addr +
     * getInstructionLength(). memptr and address are reset together, so nothing from the previous
     * instruction carries over except the label table in mem.
     */
    public void disassemble(int addr)
    {
        memptr = addr;
        address = addr;

        // The first byte is counted by inst_len = 1. The prefix handlers reached from
        // disassembleOpcode each add one more for their own opcode byte.
        int opcode = mem.readByte(memptr++);
        inst_len = 1;

        disassembleOpcode(opcode);
    }

    /**
     * Includes prefixes, displacement and operand bytes. Example: DD 36 05 2A counts 1 for DD, 1
     * for 36 in disassembleDDFD, 1 for the displacement and 1 for the immediate, giving 4.
     */
    public int getInstructionLength()
    {
        return inst_len;
    }

    /**
     * The shorter overloads fill missing operands with "" rather than null, which the formatters'
     * isBlank checks rely on.
     */
    private void set(String mnem)
    {
        set(mnem,"","");
    }
    private void set(String mnem, String op1)
    {
        set(mnem, op1, "");
    }
    /**
     * Only stores the text. The operand bytes have already been consumed while the caller's
     * arguments were evaluated, before this runs.
     */
    private void set(String mnem, String op1, String op2)
    {
        mnemonic = mnem;
        operand1 = op1;
        operand2 = op2;
    }

    /**
     * Reads one operand byte and prints it as two hex digits in the current hex style. Example: 3E
     * 7F gives "ld a,$7f".
     */
    private String imm8()
    {
        int val = mem.readByte(memptr++);

        inst_len++;

        return String.format(hexPrefix+"%02x"+hexPostfix, val);
    }

    /**
     * Reads a little-endian address, low byte first. Example: C3 34 12 gives 0x1234, and with
     * genlabels set it registers "L_1234", with an underscore, unlike the relative-jump labels.
     */
    private String lbl16()
    {
        int val = mem.readByte(memptr++);
        val |= mem.readByte(memptr++)<<8;

        if(genlabels)
        {
            mem.addLabel(val, String.format("L_%04X", val));
        }

        // Counted before either return, so the length is right whether a label or a hex number is
        // printed.
        inst_len += 2;
        // The lookup runs after the registration above, so the target just registered can be
        // printed by name in this same call.
        if(uselabels)
        {
            String lbl = mem.getLabel(val);
            if(lbl != null) {
                return lbl;
            }
        }

        return String.format(hexPrefix+"%04x"+hexPostfix, val);
    }

    /**
     * Same little-endian read as lbl16, but it never registers a label. With uselabels set, a
     * constant that equals a labelled address still prints as that label: 21 00 20 with a label at
     * 0x2000 gives "ld hl,L_2000".
     */
    private String imm16()
    {
        int val = mem.readByte(memptr++);
        val |= mem.readByte(memptr++)<<8;

        inst_len += 2;
        if(uselabels)
        {
            String lbl = mem.getLabel(val);
            if(lbl != null) {
                return lbl;
            }
        }
        return String.format(hexPrefix+"%04x"+hexPostfix, val);
    }

    /**
     * Memory operand in parentheses. It is never replaced by a label and never registers one.
     * Example: 2A 00 40 gives "ld hl,($4000)".
     */
    private String ind16()
    {
        int val = mem.readByte(memptr++);
        val |= mem.readByte(memptr++)<<8;

        inst_len += 2;

        return String.format("("+hexPrefix+"%04x"+hexPostfix+")", val);
    }

    /**
     * Registers a label named "L" plus four uppercase hex digits at the JR/DJNZ target: address + 2
     * plus the displacement dis8() has just read, taken as signed. This happens only when genlabels
     * is set; memptr and inst_len are not changed. Example: 18 FE at 0x1000 gives 0x1000 and label
     * "L1000".
     */
    private void lbl8()
    {
        if(genlabels)
        {
            // memptr-1 is the displacement byte that dis8 has just consumed, so this only works
            // when called right after that read.
            int val = mem.readByte(memptr-1);
            // The (byte) cast sign-extends the displacement, and the mask wraps the result into 16
            // bits. Example: 18 7F at 0xFFF0 gives 0xFFF2 + 0x7F = 0x10071, masked to 0x0071.
            int addr = (address + 2 + (byte)val) & 0xFFFF;

            mem.addLabel( addr, String.format("L%04X", addr));
        }
    }

    /**
     * Prints the JR/DJNZ target, as its label where one is known, else as hex: 18 FE at 0x1000
     * gives "$1000".
     */
    private String dis8()
    {
        // The byte is read and counted before lbl8 runs, because lbl8 finds it at memptr-1.
        int val = mem.readByte(memptr++);
        inst_len += 1;
        // Registration comes before the lookup below, so with both flags set the new target label
        // is used straight away. Example: 10 FA at 0x2000 gives 0x2002 - 6 = 0x1FFC.
        lbl8();

        // Same target calculation as lbl8, done again here because lbl8 may skip it when genlabels
        // is off.
        int addr = (address + 2 + (byte)val) & 0xFFFF;
        String lbl = uselabels ? mem.getLabel(addr) : null;
        return lbl != null ? lbl : String.format(hexPrefix + "%04x"+hexPostfix, addr);
    }

    /**
     * The vector comes from the opcode table, not from memory, so no byte is consumed and inst_len
     * stays 1. Example: FF gives "rst $38".
     */
    private String rst(int n)
    {
        return String.format(hexPrefix+"%02x"+hexPostfix, n);
    }

    /**
     * One port byte, printed in parentheses in the current hex style. Example: DB FE gives "in
     * a,($fe)".
     */
    private String port8()
    {
        int port = mem.readByte(memptr++);
        inst_len += 1;

        return String.format("("+hexPrefix + "%02x"+hexPostfix+")", port);
    }

    /**
     * The signed displacement is printed as two hex digits after its sign, without hexPrefix or
     * hexPostfix. Example: byte 05 with "ix" gives "(ix+05)", byte FE gives "(ix-02)".
     */
    private String displ(String reg) {
        // The cast gives -128..127. Math.abs(-128) is 128, so byte 80 prints as "(ix-80)".
        int dis = (byte)mem.readByte(memptr++);
        inst_len += 1;

        return String.format("(%s%c%02x)", reg, dis < 0 ? '-' : '+', Math.abs(dis));
    }

    /**
     * Decodes the unprefixed opcode table. Operand readers are called inside set's argument list,
     * so their bytes are consumed in the order the arguments appear. The CB, DD, ED and FD bytes
     * are passed on to the handlers for those tables.
     */
    private void disassembleOpcode(int opcode)
    {
        switch(opcode)
        {
            case 0x00: set("nop"); break;

            // imm16 may print a label name instead of a number when the value matches a known
            // label, even though this is a data load.
            case 0x01: set("ld", "bc", imm16()); break;
            case 0x02: set("ld", "(bc)", "a"); break;
            case 0x03: set("inc", "bc"); break;
            case 0x04: set("inc", "b"); break;
            case 0x05: set("dec", "b"); break;
            case 0x06: set("ld", "b", imm8()); break;
            case 0x07: set("rlca"); break;

            // The shadow register name carries an apostrophe, "af'".
            case 0x08: set("ex", "af", "af'"); break;
            case 0x09: set("add", "hl", "bc"); break;
            case 0x0A: set("ld", "a", "(bc)"); break;
            case 0x0B: set("dec", "bc"); break;
            case 0x0C: set("inc", "c"); break;
            case 0x0D: set("dec", "c"); break;
            case 0x0E: set("ld", "c", imm8()); break;
            case 0x0F: set("rrca"); break;

            // Relative forms: dis8 reads the signed offset and prints the computed absolute
            // target, not the raw offset.
            case 0x10: set("djnz", dis8()); break;
            case 0x11: set("ld", "de", imm16()); break;
            case 0x12: set("ld", "(de)", "a"); break;
            case 0x13: set("inc", "de"); break;
            case 0x14: set("inc", "d"); break;
            case 0x15: set("dec", "d"); break;
            case 0x16: set("ld", "d", imm8()); break;
            case 0x17: set("rla"); break;

            case 0x18: set("jr", dis8()); break;
            case 0x19: set("add", "hl", "de"); break;
            case 0x1A: set("ld", "a", "(de)"); break;
            case 0x1B: set("dec", "de"); break;
            case 0x1C: set("inc", "e"); break;
            case 0x1D: set("dec", "e"); break;
            case 0x1E: set("ld", "e", imm8()); break;
            case 0x1F: set("rra"); break;

            // Conditional relative jumps put the condition first and the target second, giving "jr
            // nz,L1000"-style text.
            case 0x20: set("jr", "nz", dis8()); break;
            case 0x21: set("ld", "hl", imm16()); break;
            // The memory address is operand1 here because it is the destination; ind16 still
            // consumes its two bytes before set runs.
            case 0x22: set("ld", ind16(), "hl"); break;
            case 0x23: set("inc", "hl"); break;
            case 0x24: set("inc", "h"); break;
            case 0x25: set("dec", "h"); break;
            case 0x26: set("ld", "h", imm8()); break;
            case 0x27: set("daa"); break;

            case 0x28: set("jr", "z", dis8()); break;
            case 0x29: set("add", "hl", "hl"); break;
            case 0x2A: set("ld", "hl", ind16()); break;
            case 0x2B: set("dec", "hl"); break;
            case 0x2C: set("inc", "l"); break;
            case 0x2D: set("dec", "l"); break;
            case 0x2E: set("ld", "l", imm8()); break;
            case 0x2F: set("cpl"); break;

            case 0x30: set("jr", "nc", dis8()); break;
            case 0x31: set("ld", "sp", imm16()); break;
            case 0x32: set("ld", ind16(), "a"); break;
            case 0x33: set("inc", "sp"); break;
            case 0x34: set("inc", "(hl)"); break;
            case 0x35: set("dec", "(hl)"); break;
            case 0x36: set("ld", "(hl)", imm8()); break;
            case 0x37: set("scf"); break;

            case 0x38: set("jr", "c", dis8()); break;
            case 0x39: set("add", "hl", "sp"); break;
            case 0x3A: set("ld", "a", ind16()); break;
            case 0x3B: set("dec", "sp"); break;
            case 0x3C: set("inc", "a"); break;
            case 0x3D: set("dec", "a"); break;
            case 0x3E: set("ld", "a", imm8()); break;
            case 0x3F: set("ccf"); break;

            case 0x40: set("ld", "b", "b"); break;
            case 0x41: set("ld", "b", "c"); break;
            case 0x42: set("ld", "b", "d"); break;
            case 0x43: set("ld", "b", "e"); break;
            case 0x44: set("ld", "b", "h"); break;
            case 0x45: set("ld", "b", "l"); break;
            case 0x46: set("ld", "b", "(hl)"); break;
            case 0x47: set("ld", "b", "a"); break;

            case 0x48: set("ld", "c", "b"); break;
            case 0x49: set("ld", "c", "c"); break;
            case 0x4A: set("ld", "c", "d"); break;
            case 0x4B: set("ld", "c", "e"); break;
            case 0x4C: set("ld", "c", "h"); break;
            case 0x4D: set("ld", "c", "l"); break;
            case 0x4E: set("ld", "c", "(hl)"); break;
            case 0x4F: set("ld", "c", "a"); break;

            case 0x50: set("ld", "d", "b"); break;
            case 0x51: set("ld", "d", "c"); break;
            case 0x52: set("ld", "d", "d"); break;
            case 0x53: set("ld", "d", "e"); break;
            case 0x54: set("ld", "d", "h"); break;
            case 0x55: set("ld", "d", "l"); break;
            case 0x56: set("ld", "d", "(hl)"); break;
            case 0x57: set("ld", "d", "a"); break;

            case 0x58: set("ld", "e", "b"); break;
            case 0x59: set("ld", "e", "c"); break;
            case 0x5A: set("ld", "e", "d"); break;
            case 0x5B: set("ld", "e", "e"); break;
            case 0x5C: set("ld", "e", "h"); break;
            case 0x5D: set("ld", "e", "l"); break;
            case 0x5E: set("ld", "e", "(hl)"); break;
            case 0x5F: set("ld", "e", "a"); break;

            case 0x60: set("ld", "h", "b"); break;
            case 0x61: set("ld", "h", "c"); break;
            case 0x62: set("ld", "h", "d"); break;
            case 0x63: set("ld", "h", "e"); break;
            case 0x64: set("ld", "h", "h"); break;
            case 0x65: set("ld", "h", "l"); break;
            case 0x66: set("ld", "h", "(hl)"); break;
            case 0x67: set("ld", "h", "a"); break;

            case 0x68: set("ld", "l", "b"); break;
            case 0x69: set("ld", "l", "c"); break;
            case 0x6A: set("ld", "l", "d"); break;
            case 0x6B: set("ld", "l", "e"); break;
            case 0x6C: set("ld", "l", "h"); break;
            case 0x6D: set("ld", "l", "l"); break;
            case 0x6E: set("ld", "l", "(hl)"); break;
            case 0x6F: set("ld", "l", "a"); break;

            case 0x70: set("ld", "(hl)", "b"); break;
            case 0x71: set("ld", "(hl)", "c"); break;
            case 0x72: set("ld", "(hl)", "d"); break;
            case 0x73: set("ld", "(hl)", "e"); break;
            case 0x74: set("ld", "(hl)", "h"); break;
            case 0x75: set("ld", "(hl)", "l"); break;
            case 0x76: set("halt"); break;
            case 0x77: set("ld", "(hl)", "a"); break;

            case 0x78: set("ld", "a", "b"); break;
            case 0x79: set("ld", "a", "c"); break;
            case 0x7A: set("ld", "a", "d"); break;
            case 0x7B: set("ld", "a", "e"); break;
            case 0x7C: set("ld", "a", "h"); break;
            case 0x7D: set("ld", "a", "l"); break;
            case 0x7E: set("ld", "a", "(hl)"); break;
            case 0x7F: set("ld", "a", "a"); break;

            // add, adc and sbc name "a" explicitly, while sub, and, xor, or and cp print only the
            // source operand, and this file keeps that split throughout.
            case 0x80: set("add","a", "b"); break;
            case 0x81: set("add","a", "c"); break;
            case 0x82: set("add","a", "d"); break;
            case 0x83: set("add","a", "e"); break;
            case 0x84: set("add","a", "h"); break;
            case 0x85: set("add","a", "l"); break;
            case 0x86: set("add","a", "(hl)"); break;
            case 0x87: set("add","a", "a"); break;

            case 0x88: set("adc","a", "b"); break;
            case 0x89: set("adc","a", "c"); break;
            case 0x8A: set("adc","a", "d"); break;
            case 0x8B: set("adc","a", "e"); break;
            case 0x8C: set("adc","a", "h"); break;
            case 0x8D: set("adc","a", "l"); break;
            case 0x8E: set("adc","a", "(hl)"); break;
            case 0x8F: set("adc","a", "a"); break;

            case 0x90: set("sub", "b"); break;
            case 0x91: set("sub", "c"); break;
            case 0x92: set("sub", "d"); break;
            case 0x93: set("sub", "e"); break;
            case 0x94: set("sub", "h"); break;
            case 0x95: set("sub", "l"); break;
            case 0x96: set("sub", "(hl)"); break;
            case 0x97: set("sub", "a"); break;

            case 0x98: set("sbc","a", "b"); break;
            case 0x99: set("sbc","a", "c"); break;
            case 0x9A: set("sbc","a", "d"); break;
            case 0x9B: set("sbc","a", "e"); break;
            case 0x9C: set("sbc","a", "h"); break;
            case 0x9D: set("sbc","a", "l"); break;
            case 0x9E: set("sbc","a", "(hl)"); break;
            case 0x9F: set("sbc","a", "a"); break;

            case 0xA0: set("and", "b"); break;
            case 0xA1: set("and", "c"); break;
            case 0xA2: set("and", "d"); break;
            case 0xA3: set("and", "e"); break;
            case 0xA4: set("and", "h"); break;
            case 0xA5: set("and", "l"); break;
            case 0xA6: set("and", "(hl)"); break;
            case 0xA7: set("and", "a"); break;

            case 0xA8: set("xor", "b"); break;
            case 0xA9: set("xor", "c"); break;
            case 0xAA: set("xor", "d"); break;
            case 0xAB: set("xor", "e"); break;
            case 0xAC: set("xor", "h"); break;
            case 0xAD: set("xor", "l"); break;
            case 0xAE: set("xor", "(hl)"); break;
            case 0xAF: set("xor", "a"); break;

            case 0xB0: set("or", "b"); break;
            case 0xB1: set("or", "c"); break;
            case 0xB2: set("or", "d"); break;
            case 0xB3: set("or", "e"); break;
            case 0xB4: set("or", "h"); break;
            case 0xB5: set("or", "l"); break;
            case 0xB6: set("or", "(hl)"); break;
            case 0xB7: set("or", "a"); break;

            case 0xB8: set("cp", "b"); break;
            case 0xB9: set("cp", "c"); break;
            case 0xBA: set("cp", "d"); break;
            case 0xBB: set("cp", "e"); break;
            case 0xBC: set("cp", "h"); break;
            case 0xBD: set("cp", "l"); break;
            case 0xBE: set("cp", "(hl)"); break;
            case 0xBF: set("cp", "a"); break;

            case 0xC0: set("ret", "nz"); break;
            case 0xC1: set("pop", "bc"); break;
            // Condition first, then the 16-bit target. lbl16 may register and substitute a label,
            // giving "jp nz,L_1234".
            case 0xC2: set("jp", "nz", lbl16()); break;
            case 0xC3: set("jp", lbl16()); break;
            case 0xC4: set("call", "nz", lbl16()); break;
            case 0xC5: set("push", "bc"); break;
            case 0xC6: set("add","a", imm8()); break;
            // The rst vector is passed in as a constant, from 0x00 up to 0x38 in steps of 8 across
            // these eight opcodes.
            case 0xC7: set("rst", rst(0x00)); break;

            case 0xC8: set("ret", "z"); break;
            case 0xC9: set("ret"); break;
            case 0xCA: set("jp", "z", lbl16()); break;
            // The CB table reads its own opcode byte and sets all output fields.
            case 0xCB: disassembleCB(); break;
            case 0xCC: set("call",  "z", lbl16()); break;
            case 0xCD: set("call", lbl16()); break;
            case 0xCE: set("adc","a", imm8()); break;
            case 0xCF: set("rst", rst(0x08)); break;

            case 0xD0: set("ret", "nc"); break;
            case 0xD1: set("pop", "de"); break;
            case 0xD2: set("jp", "nc", lbl16()); break;
            // out puts the port first and the register second; the in at DB puts them the other
            // way round.
            case 0xD3: set("out", port8(), "a"); break;
            case 0xD4: set("call", "nc", lbl16()); break;
            case 0xD5: set("push", "de"); break;
            case 0xD6: set("sub", imm8()); break;
            case 0xD7: set("rst", rst(0x10)); break;

            case 0xD8: set("ret", "c"); break;
            case 0xD9: set("exx"); break;
            case 0xDA: set("jp", "c", lbl16()); break;
            case 0xDB: set("in", "a", port8() ); break;
            case 0xDC: set("call", "c", lbl16()); break;
            // The DD prefix selects "ix" for the index-register forms that follow.
            case 0xDD: disassembleDDFD("ix"); break;
            case 0xDE: set("sbc", "a", imm8()); break;
            case 0xDF: set("rst", rst(0x18)); break;

            case 0xE0: set("ret", "po"); break;
            case 0xE1: set("pop", "hl"); break;
            case 0xE2: set("jp", "po", lbl16()); break;
            case 0xE3: set("ex", "(sp)", "hl"); break;
            case 0xE4: set("call", "po", lbl16()); break;
            case 0xE5: set("push", "hl"); break;
            case 0xE6: set("and",  imm8()); break;
            case 0xE7: set("rst", rst(0x20)); break;

            case 0xE8: set("ret", "pe"); break;
            // The operand is the register, printed in parentheses. No address bytes follow.
            case 0xE9: set("jp", "(hl)"); break;
            case 0xEA: set("jp", "pe", lbl16()); break;
            case 0xEB: set("ex", "de", "hl"); break;
            case 0xEC: set("call", "pe", lbl16()); break;
            // ED-prefixed instructions are decoded by their own table.
            case 0xED: disassembleED(); break;
            case 0xEE: set("xor", imm8()); break;
            case 0xEF: set("rst", rst(0x28)); break;

            case 0xF0: set("ret", "p"); break;
            case 0xF1: set("pop", "af"); break;
            case 0xF2: set("jp", "p", lbl16()); break;
            case 0xF3: set("di"); break;
            case 0xF4: set("call", "p", lbl16()); break;
            case 0xF5: set("push", "af"); break;
            case 0xF6: set("or", imm8()); break;
            case 0xF7: set("rst", rst(0x30)); break;

            case 0xF8: set("ret", "m"); break;
            case 0xF9: set("ld", "sp", "hl"); break;
            case 0xFA: set("jp", "m", lbl16()); break;
            case 0xFB: set("ei"); break;
            case 0xFC: set("call", "m", lbl16()); break;
            case 0xFD:
                // The FD prefix uses the same table as DD with "iy" as the register name.
                disassembleDDFD("iy");
                break;
            case 0xFE: set("cp", imm8()); break;
            case 0xFF: set("rst", rst(0x38)); break;
        }
    }

    /**
     * Reads the byte after CB, which brings inst_len to 2. The table follows one layout: bits 7–6
     * pick the group (shift/rotate, bit, res, set), bits 5–3 pick the operation or bit number, and
     * bits 2–0 pick the register in the order b, c, d, e, h, l, (hl), a. Example: CB 7E is 01 111
     * 110, giving "bit 7,(hl)".
     */
    private void disassembleCB()
    {
        int opcode = mem.readByte(memptr++);
        inst_len++;

        switch (opcode)
        {
            // Rotate and shift forms take a single operand.
            case 0x00: set("rlc", "b"); break;
            case 0x01: set("rlc", "c"); break;
            case 0x02: set("rlc", "d"); break;
            case 0x03: set("rlc", "e"); break;
            case 0x04: set("rlc", "h"); break;
            case 0x05: set("rlc", "l"); break;
            case 0x06: set("rlc", "(hl)"); break;
            case 0x07: set("rlc", "a"); break;

            case 0x08: set("rrc", "b"); break;
            case 0x09: set("rrc", "c"); break;
            case 0x0A: set("rrc", "d"); break;
            case 0x0B: set("rrc", "e"); break;
            case 0x0C: set("rrc", "h"); break;
            case 0x0D: set("rrc", "l"); break;
            case 0x0E: set("rrc", "(hl)"); break;
            case 0x0F: set("rrc", "a"); break;

            case 0x10: set("rl", "b"); break;
            case 0x11: set("rl", "c"); break;
            case 0x12: set("rl", "d"); break;
            case 0x13: set("rl", "e"); break;
            case 0x14: set("rl", "h"); break;
            case 0x15: set("rl", "l"); break;
            case 0x16: set("rl", "(hl)"); break;
            case 0x17: set("rl", "a"); break;

            case 0x18: set("rr", "b"); break;
            case 0x19: set("rr", "c"); break;
            case 0x1A: set("rr", "d"); break;
            case 0x1B: set("rr", "e"); break;
            case 0x1C: set("rr", "h"); break;
            case 0x1D: set("rr", "l"); break;
            case 0x1E: set("rr", "(hl)"); break;
            case 0x1F: set("rr", "a"); break;

            case 0x20: set("sla", "b"); break;
            case 0x21: set("sla", "c"); break;
            case 0x22: set("sla", "d"); break;
            case 0x23: set("sla", "e"); break;
            case 0x24: set("sla", "h"); break;
            case 0x25: set("sla", "l"); break;
            case 0x26: set("sla", "(hl)"); break;
            case 0x27: set("sla", "a"); break;

            case 0x28: set("sra", "b"); break;
            case 0x29: set("sra", "c"); break;
            case 0x2A: set("sra", "d"); break;
            case 0x2B: set("sra", "e"); break;
            case 0x2C: set("sra", "h"); break;
            case 0x2D: set("sra", "l"); break;
            case 0x2E: set("sra", "(hl)"); break;
            case 0x2F: set("sra", "a"); break;

            case 0x30: set("sll", "b"); break;
            case 0x31: set("sll", "c"); break;
            case 0x32: set("sll", "d"); break;
            case 0x33: set("sll", "e"); break;
            case 0x34: set("sll", "h"); break;
            case 0x35: set("sll", "l"); break;
            case 0x36: set("sll", "(hl)"); break;
            case 0x37: set("sll", "a"); break;

            case 0x38: set("srl", "b"); break;
            case 0x39: set("srl", "c"); break;
            case 0x3A: set("srl", "d"); break;
            case 0x3B: set("srl", "e"); break;
            case 0x3C: set("srl", "h"); break;
            case 0x3D: set("srl", "l"); break;
            case 0x3E: set("srl", "(hl)"); break;
            case 0x3F: set("srl", "a"); break;

            // bit, res and set print the bit number as a plain decimal digit before the register.
            case 0x40: set("bit", "0", "b"); break;
            case 0x41: set("bit", "0", "c"); break;
            case 0x42: set("bit", "0", "d"); break;
            case 0x43: set("bit", "0", "e"); break;
            case 0x44: set("bit", "0", "h"); break;
            case 0x45: set("bit", "0", "l"); break;
            case 0x46: set("bit", "0", "(hl)"); break;
            case 0x47: set("bit", "0", "a"); break;

            case 0x48: set("bit", "1", "b"); break;
            case 0x49: set("bit", "1", "c"); break;
            case 0x4A: set("bit", "1", "d"); break;
            case 0x4B: set("bit", "1", "e"); break;
            case 0x4C: set("bit", "1", "h"); break;
            case 0x4D: set("bit", "1", "l"); break;
            case 0x4E: set("bit", "1", "(hl)"); break;
            case 0x4F: set("bit", "1", "a"); break;

            case 0x50: set("bit", "2", "b"); break;
            case 0x51: set("bit", "2", "c"); break;
            case 0x52: set("bit", "2", "d"); break;
            case 0x53: set("bit", "2", "e"); break;
            case 0x54: set("bit", "2", "h"); break;
            case 0x55: set("bit", "2", "l"); break;
            case 0x56: set("bit", "2", "(hl)"); break;
            case 0x57: set("bit", "2", "a"); break;

            case 0x58: set("bit", "3", "b"); break;
            case 0x59: set("bit", "3", "c"); break;
            case 0x5A: set("bit", "3", "d"); break;
            case 0x5B: set("bit", "3", "e"); break;
            case 0x5C: set("bit", "3", "h"); break;
            case 0x5D: set("bit", "3", "l"); break;
            case 0x5E: set("bit", "3", "(hl)"); break;
            case 0x5F: set("bit", "3", "a"); break;

            case 0x60: set("bit", "4", "b"); break;
            case 0x61: set("bit", "4", "c"); break;
            case 0x62: set("bit", "4", "d"); break;
            case 0x63: set("bit", "4", "e"); break;
            case 0x64: set("bit", "4", "h"); break;
            case 0x65: set("bit", "4", "l"); break;
            case 0x66: set("bit", "4", "(hl)"); break;
            case 0x67: set("bit", "4", "a"); break;

            case 0x68: set("bit", "5", "b"); break;
            case 0x69: set("bit", "5", "c"); break;
            case 0x6A: set("bit", "5", "d"); break;
            case 0x6B: set("bit", "5", "e"); break;
            case 0x6C: set("bit", "5", "h"); break;
            case 0x6D: set("bit", "5", "l"); break;
            case 0x6E: set("bit", "5", "(hl)"); break;
            case 0x6F: set("bit", "5", "a"); break;

            case 0x70: set("bit", "6", "b"); break;
            case 0x71: set("bit", "6", "c"); break;
            case 0x72: set("bit", "6", "d"); break;
            case 0x73: set("bit", "6", "e"); break;
            case 0x74: set("bit", "6", "h"); break;
            case 0x75: set("bit", "6", "l"); break;
            case 0x76: set("bit", "6", "(hl)"); break;
            case 0x77: set("bit", "6", "a"); break;

            case 0x78: set("bit", "7", "b"); break;
            case 0x79: set("bit", "7", "c"); break;
            case 0x7A: set("bit", "7", "d"); break;
            case 0x7B: set("bit", "7", "e"); break;
            case 0x7C: set("bit", "7", "h"); break;
            case 0x7D: set("bit", "7", "l"); break;
            case 0x7E: set("bit", "7", "(hl)"); break;
            case 0x7F: set("bit", "7", "a"); break;

            case 0x80: set("res", "0", "b"); break;
            case 0x81: set("res", "0", "c"); break;
            case 0x82: set("res", "0", "d"); break;
            case 0x83: set("res", "0", "e"); break;
            case 0x84: set("res", "0", "h"); break;
            case 0x85: set("res", "0", "l"); break;
            case 0x86: set("res", "0", "(hl)"); break;
            case 0x87: set("res", "0", "a"); break;

            case 0x88: set("res", "1", "b"); break;
            case 0x89: set("res", "1", "c"); break;
            case 0x8A: set("res", "1", "d"); break;
            case 0x8B: set("res", "1", "e"); break;
            case 0x8C: set("res", "1", "h"); break;
            case 0x8D: set("res", "1", "l"); break;
            case 0x8E: set("res", "1", "(hl)"); break;
            case 0x8F: set("res", "1", "a"); break;

            case 0x90: set("res", "2", "b"); break;
            case 0x91: set("res", "2", "c"); break;
            case 0x92: set("res", "2", "d"); break;
            case 0x93: set("res", "2", "e"); break;
            case 0x94: set("res", "2", "h"); break;
            case 0x95: set("res", "2", "l"); break;
            case 0x96: set("res", "2", "(hl)"); break;
            case 0x97: set("res", "2", "a"); break;

            case 0x98: set("res", "3", "b"); break;
            case 0x99: set("res", "3", "c"); break;
            case 0x9A: set("res", "3", "d"); break;
            case 0x9B: set("res", "3", "e"); break;
            case 0x9C: set("res", "3", "h"); break;
            case 0x9D: set("res", "3", "l"); break;
            case 0x9E: set("res", "3", "(hl)"); break;
            case 0x9F: set("res", "3", "a"); break;

            case 0xA0: set("res", "4", "b"); break;
            case 0xA1: set("res", "4", "c"); break;
            case 0xA2: set("res", "4", "d"); break;
            case 0xA3: set("res", "4", "e"); break;
            case 0xA4: set("res", "4", "h"); break;
            case 0xA5: set("res", "4", "l"); break;
            case 0xA6: set("res", "4", "(hl)"); break;
            case 0xA7: set("res", "4", "a"); break;

            case 0xA8: set("res", "5", "b"); break;
            case 0xA9: set("res", "5", "c"); break;
            case 0xAA: set("res", "5", "d"); break;
            case 0xAB: set("res", "5", "e"); break;
            case 0xAC: set("res", "5", "h"); break;
            case 0xAD: set("res", "5", "l"); break;
            case 0xAE: set("res", "5", "(hl)"); break;
            case 0xAF: set("res", "5", "a"); break;

            case 0xB0: set("res", "6", "b"); break;
            case 0xB1: set("res", "6", "c"); break;
            case 0xB2: set("res", "6", "d"); break;
            case 0xB3: set("res", "6", "e"); break;
            case 0xB4: set("res", "6", "h"); break;
            case 0xB5: set("res", "6", "l"); break;
            case 0xB6: set("res", "6", "(hl)"); break;
            case 0xB7: set("res", "6", "a"); break;

            case 0xB8: set("res", "7", "b"); break;
            case 0xB9: set("res", "7", "c"); break;
            case 0xBA: set("res", "7", "d"); break;
            case 0xBB: set("res", "7", "e"); break;
            case 0xBC: set("res", "7", "h"); break;
            case 0xBD: set("res", "7", "l"); break;
            case 0xBE: set("res", "7", "(hl)"); break;
            case 0xBF: set("res", "7", "a"); break;

            case 0xC0: set("set", "0", "b"); break;
            case 0xC1: set("set", "0", "c"); break;
            case 0xC2: set("set", "0", "d"); break;
            case 0xC3: set("set", "0", "e"); break;
            case 0xC4: set("set", "0", "h"); break;
            case 0xC5: set("set", "0", "l"); break;
            case 0xC6: set("set", "0", "(hl)"); break;
            case 0xC7: set("set", "0", "a"); break;

            case 0xC8: set("set", "1", "b"); break;
            case 0xC9: set("set", "1", "c"); break;
            case 0xCA: set("set", "1", "d"); break;
            case 0xCB: set("set", "1", "e"); break;
            case 0xCC: set("set", "1", "h"); break;
            case 0xCD: set("set", "1", "l"); break;
            case 0xCE: set("set", "1", "(hl)"); break;
            case 0xCF: set("set", "1", "a"); break;

            case 0xD0: set("set", "2", "b"); break;
            case 0xD1: set("set", "2", "c"); break;
            case 0xD2: set("set", "2", "d"); break;
            case 0xD3: set("set", "2", "e"); break;
            case 0xD4: set("set", "2", "h"); break;
            case 0xD5: set("set", "2", "l"); break;
            case 0xD6: set("set", "2", "(hl)"); break;
            case 0xD7: set("set", "2", "a"); break;

            case 0xD8: set("set", "3", "b"); break;
            case 0xD9: set("set", "3", "c"); break;
            case 0xDA: set("set", "3", "d"); break;
            case 0xDB: set("set", "3", "e"); break;
            case 0xDC: set("set", "3", "h"); break;
            case 0xDD: set("set", "3", "l"); break;
            case 0xDE: set("set", "3", "(hl)"); break;
            case 0xDF: set("set", "3", "a"); break;

            case 0xE0: set("set", "4", "b"); break;
            case 0xE1: set("set", "4", "c"); break;
            case 0xE2: set("set", "4", "d"); break;
            case 0xE3: set("set", "4", "e"); break;
            case 0xE4: set("set", "4", "h"); break;
            case 0xE5: set("set", "4", "l"); break;
            case 0xE6: set("set", "4", "(hl)"); break;
            case 0xE7: set("set", "4", "a"); break;

            case 0xE8: set("set", "5", "b"); break;
            case 0xE9: set("set", "5", "c"); break;
            case 0xEA: set("set", "5", "d"); break;
            case 0xEB: set("set", "5", "e"); break;
            case 0xEC: set("set", "5", "h"); break;
            case 0xED: set("set", "5", "l"); break;
            case 0xEE: set("set", "5", "(hl)"); break;
            case 0xEF: set("set", "5", "a"); break;

            case 0xF0: set("set", "6", "b"); break;
            case 0xF1: set("set", "6", "c"); break;
            case 0xF2: set("set", "6", "d"); break;
            case 0xF3: set("set", "6", "e"); break;
            case 0xF4: set("set", "6", "h"); break;
            case 0xF5: set("set", "6", "l"); break;
            case 0xF6: set("set", "6", "(hl)"); break;
            case 0xF7: set("set", "6", "a"); break;

            case 0xF8: set("set", "7", "b"); break;
            case 0xF9: set("set", "7", "c"); break;
            case 0xFA: set("set", "7", "d"); break;
            case 0xFB: set("set", "7", "e"); break;
            case 0xFC: set("set", "7", "h"); break;
            case 0xFD: set("set", "7", "l"); break;
            case 0xFE: set("set", "7", "(hl)"); break;
            case 0xFF: set("set", "7", "a"); break;
        }
    }

    /**
     * regIXY is "ix" or "iy" and is used both for the 16-bit register name and for the
     * displacement operand. By the time this runs, the prefix has been counted in disassemble and
     * this method counts the following opcode byte.
     */
    private void disassembleDDFD(String regIXY)
    {
        int opcode = mem.readByte(memptr++);
        inst_len++;

        switch (opcode)
        {
            // 16-bit arithmetic and loads swap hl for the index register and otherwise read the
            // same operand bytes as the unprefixed forms.
            case 0x09: set("add", regIXY,"bc"); break;
            case 0x19: set("add", regIXY,"de"); break;
            case 0x21: set("ld", regIXY, imm16()); break;
            case 0x22: set("ld", ind16(), regIXY); break;
            case 0x23: set("inc", regIXY); break;
            case 0x24: set("inc", "ixh"); break;
            case 0x25: set("dec", "ixh"); break;
            case 0x26: set("ld", "ixh", imm8()); break;

            case 0x29: set("add", regIXY,regIXY); break;
            case 0x2A: set("ld", regIXY, ind16()); break;
            case 0x2B: set("dec", regIXY); break;
            case 0x2C: set("inc", "ixl"); break;
            case 0x2D: set("dec", "ixl"); break;
            case 0x2E: set("ld", "ixl", imm8()); break;

            // Each (hl) form becomes an indexed form with one displacement byte, read by displ.
            case 0x34: set("inc", displ(regIXY)); break;
            case 0x35: set("dec", displ(regIXY)); break;
            // Java evaluates arguments left to right, so displ reads the displacement before imm8
            // reads the immediate, matching the byte order DD 36 d n. Example: DD 36 FE 2A gives
            // "ld (ix-02),$2a" with length 4.
            case 0x36: set("ld", displ(regIXY), imm8()); break;
            case 0x39: set("add", regIXY, "sp"); break;

            case 0x44: set("ld", "b", "ixh"); break;
            case 0x45: set("ld", "b", "ixl"); break;
            case 0x46: set("ld", "b", displ(regIXY)); break;

            case 0x4C: set("ld", "c", "ixh"); break;
            case 0x4D: set("ld", "c", "ixl"); break;
            case 0x4E: set("ld", "c", displ(regIXY)); break;

            case 0x54: set("ld", "d", "ixh"); break;
            case 0x55: set("ld", "d", "ixl"); break;
            case 0x56: set("ld", "d", displ(regIXY)); break;

            case 0x5C: set("ld", "e", "ixh"); break;
            case 0x5D: set("ld", "e", "ixl"); break;
            case 0x5E: set("ld", "e", displ(regIXY)); break;

            case 0x60: set("ld", "ixh", "b"); break;
            case 0x61: set("ld", "ixh", "c"); break;
            case 0x62: set("ld", "ixh", "d"); break;
            case 0x63: set("ld", "ixh", "e"); break;
            case 0x64: set("ld", "ixh", "ixh"); break;
            case 0x65: set("ld", "ixh", "ixl"); break;
            // Only the memory operand is indexed here; the destination stays the plain register h.
            case 0x66: set("ld", "h", displ(regIXY)); break;
            case 0x67: set("ld", "ixh", "a"); break;

            case 0x68: set("ld", "ixl", "b"); break;
            case 0x69: set("ld", "ixl", "c"); break;
            case 0x6A: set("ld", "ixl", "d"); break;
            case 0x6B: set("ld", "ixl", "e"); break;
            case 0x6C: set("ld", "ixl", "ixh"); break;
            case 0x6D: set("ld", "ixl", "ixl"); break;
            case 0x6E: set("ld", "l", displ(regIXY)); break;
            case 0x6F: set("ld", "ixl", "a"); break;

            case 0x70: set("ld", displ(regIXY), "b"); break;
            case 0x71: set("ld", displ(regIXY), "c"); break;
            case 0x72: set("ld", displ(regIXY), "d"); break;
            case 0x73: set("ld", displ(regIXY), "e"); break;
            case 0x74: set("ld", displ(regIXY), "h"); break;
            case 0x75: set("ld", displ(regIXY), "l"); break;
            case 0x77: set("ld", displ(regIXY), "a"); break;

            case 0x7C: set("ld", "a", "ixh"); break;
            case 0x7D: set("ld", "a", "ixl"); break;
            case 0x7E: set("ld", "a", displ(regIXY)); break;

            case 0x84: set("add", "a", "ixh"); break;
            case 0x85: set("add", "a", "ixl"); break;
            case 0x86: set("add", "a", displ(regIXY)); break;

            case 0x8C: set("adc", "a", "ixh"); break;
            case 0x8D: set("adc", "a", "ixl"); break;
            case 0x8E: set("adc", "a", displ(regIXY)); break;

            case 0x94: set("sub", "ixh"); break;
            case 0x95: set("sub", "ixl"); break;
            case 0x96: set("sub", displ(regIXY)); break;

            case 0x9C: set("sbc", "a", "ixh"); break;
            case 0x9D: set("sbc", "a", "ixl"); break;
            case 0x9E: set("sbc", "a", displ(regIXY)); break;

            case 0xA4: set("and", "ixh"); break;
            case 0xA5: set("and", "ixl"); break;
            case 0xA6: set("and", displ(regIXY)); break;

            case 0xAC: set("xor", "ixh"); break;
            case 0xAD: set("xor", "ixl"); break;
            case 0xAE: set("xor", displ(regIXY)); break;

            case 0xB4: set("or", "ixh"); break;
            case 0xB5: set("or", "ixl"); break;
            case 0xB6: set("or", displ(regIXY)); break;

            case 0xBC: set("cp", "ixh"); break;
            case 0xBD: set("cp", "ixl"); break;
            case 0xBE: set("cp", displ(regIXY)); break;

            // For DD CB and FD CB the displacement comes before the operation byte, so a separate
            // handler reads them in that order.
            case 0xCB: disassembleDDFDCB(regIXY); break;
            // A repeated prefix re-enters this method with its own register name, and each prefix
            // adds one to inst_len. Example: DD FD 21 00 10 decodes as "ld iy,$1000" with length
            // 5, and only the last index prefix shows in the text.
            case 0xDD: disassembleDDFD("ix"); break;
            case 0xE1: set("pop", regIXY); break;
            case 0xE3: set("ex", "(sp)", regIXY); break;
            case 0xE5: set("push", regIXY); break;
            // The register is printed in parentheses with no displacement, and no further bytes
            // are read.
            case 0xE9: set("jp", "("+regIXY+")"); break;
            // ED after an index prefix is decoded by the ED table, with the index prefix counted
            // in the length.
            case 0xED: disassembleED(); break;
            case 0xF9: set("ld", "sp", regIXY); break;
            case 0xFD: disassembleDDFD("iy"); break;

            // The byte has already been consumed and counted, so disassembleOpcode only adds the
            // operand bytes. Example: DD 3E 05 arrives with inst_len 2, imm8 makes it 3, and the
            // text is "ld a,$05".
            default:
                // prefix has no effect here, decode as a plain opcode
                disassembleOpcode(opcode);
                break;
        }
    }

    /**
     * Reads the byte after ED and counts it. Several encodings map to the same mnemonic, as the
     * grouped case labels below show.
     */
    private void disassembleED()
    {
        int opcode = mem.readByte(memptr++);
        inst_len++;

        switch (opcode)
        {
            // in r,(c) and out (c),r take the port from c, so no operand byte is read.
            case 0x40: set("in", "b", "(c)"); break;
            case 0x41: set("out", "(c)", "b"); break;
            case 0x42: set("sbc", "hl", "bc"); break;
            case 0x43: set("ld", ind16(), "bc"); break;
            // Eight encodings all decode as neg.
            case 0x44:
            case 0x4C:
            case 0x54:
            case 0x5C:
            case 0x64:
            case 0x6C:
            case 0x74:
            case 0x7C:
                set("neg"); break;
            case 0x45:
            case 0x55:
            case 0x65:
            case 0x75:
                set("retn"); break;
            // Four encodings print "im 0"; the mode is given as a decimal digit.
            case 0x46:
            case 0x4E:
            case 0x66:
            case 0x6E: set("im","0"); break;
            case 0x47: set("ld", "i", "a"); break;
            case 0x48: set("in", "c", "(c)"); break;
            case 0x49: set("out", "(c)", "c"); break;
            case 0x4A: set("adc", "hl", "bc"); break;
            case 0x4B: set("ld", "bc", ind16()); break;
            case 0x4D:
            case 0x5D:
            case 0x6D:
            case 0x7D:
                set("reti"); break;
            case 0x4F: set("ld", "r", "a"); break;

            case 0x50: set("in", "d", "(c)"); break;
            case 0x51: set("out", "(c)", "d"); break;
            case 0x52: set("sbc", "hl", "de"); break;
            case 0x53: set("ld", ind16(), "de"); break;
            case 0x56:
            case 0x76: set("im","1"); break;
            case 0x57: set("ld", "a", "i"); break;
            case 0x58: set("in", "e", "(c)"); break;
            case 0x59: set("out", "(c)", "e"); break;
            case 0x5A: set("adc", "hl", "de"); break;
            case 0x5B: set("ld", "de", ind16()); break;
            case 0x5E:
            case 0x7E: set("im","2"); break;
            case 0x5F: set("ld", "a", "r"); break;

            case 0x60: set("in", "h", "(c)"); break;
            case 0x61: set("out", "(c)", "h"); break;
            case 0x62: set("sbc", "hl", "hl"); break;
            case 0x63: set("ld", ind16(), "hl"); break;
            case 0x67: set("rrd"); break;
            case 0x68: set("in", "l", "(c)"); break;
            case 0x69: set("out", "(c)", "l"); break;
            case 0x6A: set("adc", "hl", "hl"); break;
            case 0x6B: set("ld", "hl", ind16()); break;
            case 0x6F: set("rld"); break;

            // This form names no destination register and has only the port operand.
            case 0x70: set("in", "(c)"); break;
            // Writes the literal "0" as the source operand.
            case 0x71: set("out", "(c)", "0"); break;
            case 0x72: set("sbc", "hl", "sp"); break;
            case 0x73: set("ld", ind16(), "sp"); break;
            case 0x78: set("in", "a", "(c)"); break;
            case 0x79: set("out", "(c)", "a"); break;
            case 0x7A: set("adc", "hl", "sp"); break;
            case 0x7B: set("ld", "sp", ind16()); break;

            // Block transfer, compare and I/O instructions take no operands and read no further
            // bytes.
            case 0xA0: set("ldi"); break;
            case 0xA1: set("cpi"); break;
            case 0xA2: set("ini"); break;
            case 0xA3: set("outi"); break;
            case 0xA8: set("ldd"); break;
            case 0xA9: set("cpd"); break;
            case 0xAA: set("ind"); break;
            case 0xAB: set("outd"); break;

            case 0xB0: set("ldir"); break;
            case 0xB1: set("cpir"); break;
            case 0xB2: set("inir"); break;
            case 0xB3: set("otir"); break;
            case 0xB8: set("lddr"); break;
            case 0xB9: set("cpdr"); break;
            case 0xBA: set("indr"); break;
            case 0xBB: set("otdr"); break;

            // A prefix byte after ED starts a nested decode, and each nested byte still adds one
            // to the length.
            case 0xDD: disassembleDDFD("ix"); break;
            case 0xED: disassembleED(); break;
            case 0xFD: disassembleDDFD("iy"); break;
        }
    }

    /**
     * Decodes the DD CB / FD CB table. For rotates and shifts (operation bytes 0x00–0x3F), the low
     * three bits add a register copy operand, "rlc (ix+05),b", except value 6, which gives the
     * memory form alone. For bit, res and set the low three bits do not change the text.
     */
    private void disassembleDDFDCB(String regIXY)
    {
        // the operation byte follows the displacement byte
        int opcode = mem.readByte(memptr+1);

        // memptr still sits on the displacement here. The operation byte is peeked one past it,
        // displ() then consumes the displacement, and the operation byte is counted after the
        // switch. Example: DD CB 05 06 gives "rlc (ix+05)" with length 4.
        switch(opcode)
        {
            // displ runs here, inside each case, because the operation byte had to be peeked first
            // to choose the case.
            case 0x00: set("rlc", displ(regIXY), "b"); break;
            case 0x01: set("rlc", displ(regIXY), "c"); break;
            case 0x02: set("rlc", displ(regIXY), "d"); break;
            case 0x03: set("rlc", displ(regIXY), "e"); break;
            case 0x04: set("rlc", displ(regIXY), "h"); break;
            case 0x05: set("rlc", displ(regIXY), "l"); break;
            case 0x06: set("rlc", displ(regIXY)); break;
            case 0x07: set("rlc", displ(regIXY), "a"); break;

            case 0x08: set("rrc", displ(regIXY), "b"); break;
            case 0x09: set("rrc", displ(regIXY), "c"); break;
            case 0x0A: set("rrc", displ(regIXY), "d"); break;
            case 0x0B: set("rrc", displ(regIXY), "e"); break;
            case 0x0C: set("rrc", displ(regIXY), "h"); break;
            case 0x0D: set("rrc", displ(regIXY), "l"); break;
            case 0x0E: set("rrc", displ(regIXY)); break;
            case 0x0F: set("rrc", displ(regIXY), "a"); break;

            case 0x10: set("rl", displ(regIXY), "b"); break;
            case 0x11: set("rl", displ(regIXY), "c"); break;
            case 0x12: set("rl", displ(regIXY), "d"); break;
            case 0x13: set("rl", displ(regIXY), "e"); break;
            case 0x14: set("rl", displ(regIXY), "h"); break;
            case 0x15: set("rl", displ(regIXY), "l"); break;
            case 0x16: set("rl", displ(regIXY)); break;
            case 0x17: set("rl", displ(regIXY), "a"); break;

            case 0x18: set("rr", displ(regIXY), "b"); break;
            case 0x19: set("rr", displ(regIXY), "c"); break;
            case 0x1A: set("rr", displ(regIXY), "d"); break;
            case 0x1B: set("rr", displ(regIXY), "e"); break;
            case 0x1C: set("rr", displ(regIXY), "h"); break;
            case 0x1D: set("rr", displ(regIXY), "l"); break;
            case 0x1E: set("rr", displ(regIXY)); break;
            case 0x1F: set("rr", displ(regIXY), "a"); break;

            case 0x20: set("sla", displ(regIXY), "b"); break;
            case 0x21: set("sla", displ(regIXY), "c"); break;
            case 0x22: set("sla", displ(regIXY), "d"); break;
            case 0x23: set("sla", displ(regIXY), "e"); break;
            case 0x24: set("sla", displ(regIXY), "h"); break;
            case 0x25: set("sla", displ(regIXY), "l"); break;
            case 0x26: set("sla", displ(regIXY)); break;
            case 0x27: set("sla", displ(regIXY), "a"); break;

            case 0x28: set("sra", displ(regIXY), "b"); break;
            case 0x29: set("sra", displ(regIXY), "c"); break;
            case 0x2A: set("sra", displ(regIXY), "d"); break;
            case 0x2B: set("sra", displ(regIXY), "e"); break;
            case 0x2C: set("sra", displ(regIXY), "h"); break;
            case 0x2D: set("sra", displ(regIXY), "l"); break;
            case 0x2E: set("sra", displ(regIXY)); break;
            case 0x2F: set("sra", displ(regIXY), "a"); break;

            case 0x30: set("sll", displ(regIXY), "b"); break;
            case 0x31: set("sll", displ(regIXY), "c"); break;
            case 0x32: set("sll", displ(regIXY), "d"); break;
            case 0x33: set("sll", displ(regIXY), "e"); break;
            case 0x34: set("sll", displ(regIXY), "h"); break;
            case 0x35: set("sll", displ(regIXY), "l"); break;
            case 0x36: set("sll", displ(regIXY)); break;
            case 0x37: set("sll", displ(regIXY), "a"); break;

            case 0x38: set("srl", displ(regIXY), "b"); break;
            case 0x39: set("srl", displ(regIXY), "c"); break;
            case 0x3A: set("srl", displ(regIXY), "d"); break;
            case 0x3B: set("srl", displ(regIXY), "e"); break;
            case 0x3C: set("srl", displ(regIXY), "h"); break;
            case 0x3D: set("srl", displ(regIXY), "l"); break;
            case 0x3E: set("srl", displ(regIXY)); break;
            case 0x3F: set("srl", displ(regIXY), "a"); break;

            // All eight low-bit values print the same text, with the indexed memory operand after
            // the bit number.
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47:
                set("bit", "0", displ(regIXY)); break;

            case 0x48:
            case 0x49:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            case 0x4E:
            case 0x4F:
                set("bit", "1", displ(regIXY)); break;

            case 0x50:
            case 0x51:
            case 0x52:
            case 0x53:
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x57:
                set("bit", "2", displ(regIXY)); break;

            case 0x58:
            case 0x59:
            case 0x5A:
            case 0x5B:
            case 0x5C:
            case 0x5D:
            case 0x5E:
            case 0x5F:
                set("bit", "3", displ(regIXY)); break;

            case 0x60:
            case 0x61:
            case 0x62:
            case 0x63:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x67:
                set("bit", "4", displ(regIXY)); break;

            case 0x68:
            case 0x69:
            case 0x6A:
            case 0x6B:
            case 0x6C:
            case 0x6D:
            case 0x6E:
            case 0x6F:
                set("bit", "5", displ(regIXY)); break;

            case 0x70:
            case 0x71:
            case 0x72:
            case 0x73:
            case 0x74:
            case 0x75:
            case 0x76:
            case 0x77:
                set("bit", "6", displ(regIXY)); break;

            case 0x78:
            case 0x79:
            case 0x7A:
            case 0x7B:
            case 0x7C:
            case 0x7D:
            case 0x7E:
            case 0x7F:
                set("bit", "7", displ(regIXY)); break;

            // As with bit, the register field of the operation byte is not printed for res.
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
                set("res", "0", displ(regIXY)); break;

            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x8D:
            case 0x8E:
            case 0x8F:
                set("res", "1", displ(regIXY)); break;

            case 0x90:
            case 0x91:
            case 0x92:
            case 0x93:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x97:
                set("res", "2", displ(regIXY)); break;

            case 0x98:
            case 0x99:
            case 0x9A:
            case 0x9B:
            case 0x9C:
            case 0x9D:
            case 0x9E:
            case 0x9F:
                set("res", "3", displ(regIXY)); break;

            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA3:
            case 0xA4:
            case 0xA5:
            case 0xA6:
            case 0xA7:
                set("res", "4", displ(regIXY)); break;

            case 0xA8:
            case 0xA9:
            case 0xAA:
            case 0xAB:
            case 0xAC:
            case 0xAD:
            case 0xAE:
            case 0xAF:
                set("res", "5", displ(regIXY)); break;

            case 0xB0:
            case 0xB1:
            case 0xB2:
            case 0xB3:
            case 0xB4:
            case 0xB5:
            case 0xB6:
            case 0xB7:
                set("res", "6", displ(regIXY)); break;

            case 0xB8:
            case 0xB9:
            case 0xBA:
            case 0xBB:
            case 0xBC:
            case 0xBD:
            case 0xBE:
            case 0xBF:
                set("res", "7", displ(regIXY)); break;

            // set follows the same layout: bit number from bits 5–3, memory operand from the
            // displacement.
            case 0xC0:
            case 0xC1:
            case 0xC2:
            case 0xC3:
            case 0xC4:
            case 0xC5:
            case 0xC6:
            case 0xC7:
                set("set", "0", displ(regIXY)); break;

            case 0xC8:
            case 0xC9:
            case 0xCA:
            case 0xCB:
            case 0xCC:
            case 0xCD:
            case 0xCE:
            case 0xCF:
                set("set", "1", displ(regIXY)); break;

            case 0xD0:
            case 0xD1:
            case 0xD2:
            case 0xD3:
            case 0xD4:
            case 0xD5:
            case 0xD6:
            case 0xD7:
                set("set", "2", displ(regIXY)); break;

            case 0xD8:
            case 0xD9:
            case 0xDA:
            case 0xDB:
            case 0xDC:
            case 0xDD:
            case 0xDE:
            case 0xDF:
                set("set", "3", displ(regIXY)); break;

            case 0xE0:
            case 0xE1:
            case 0xE2:
            case 0xE3:
            case 0xE4:
            case 0xE5:
            case 0xE6:
            case 0xE7:
                set("set", "4", displ(regIXY)); break;

            case 0xE8:
            case 0xE9:
            case 0xEA:
            case 0xEB:
            case 0xEC:
            case 0xED:
            case 0xEE:
            case 0xEF:
                set("set", "5", displ(regIXY)); break;

            case 0xF0:
            case 0xF1:
            case 0xF2:
            case 0xF3:
            case 0xF4:
            case 0xF5:
            case 0xF6:
            case 0xF7:
                set("set", "6", displ(regIXY)); break;

            case 0xF8:
            case 0xF9:
            case 0xFA:
            case 0xFB:
            case 0xFC:
            case 0xFD:
            case 0xFE:
            case 0xFF:
                set("set", "7", displ(regIXY)); break;
        }
        // Moves past the operation byte, which was only peeked. After this step memptr again
        // equals address + inst_len, as on every other decode path.
        memptr++;
        inst_len++;
    }
}
