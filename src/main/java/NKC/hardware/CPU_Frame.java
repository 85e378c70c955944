/*
 * Register view for a 68000 core: updateDisplay builds an HTML page with D0–D7, A0–A7, PC, SSP,
 * USP, SR, the condition flags and, when enabled, the disassembled instruction at the PC, and puts
 * it into a read-only text pane. Each value is compared with a backup taken at the previous redraw
 * and shown in red when it differs; the backup is then overwritten, so red marks what changed
 * between two redraws. startThread gives a CPU_Frame_Thread this panel and the stored frame rate,
 * and stopThread ends it. The attached Cpu must be an m68kCore for any output to appear.
 */
package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import m68k.impl.DisassembledInstruction;
import m68k.impl.m68kCore;

public final class CPU_Frame extends JPanel implements Frame {

    protected Cpu            cpu;
    protected CPU_Frame_Thread thread;
    /**
     * Read only when startThread builds a new thread, so a change through setFrameRate reaches a
     * running thread only after stopThread and startThread.
     */
    protected int            framerate        = 25;
    protected boolean        withInst         = true;
    /**
     * Values shown at the last redraw, all zero at first, so the first redraw marks every non-zero
     * register red; if the PC and all registers are zero, nothing is drawn until one of them
     * changes.
     */
    protected int[]          backup_data_regs = new int[8];
    protected int[]          backup_addr_regs = new int[8];
    protected int            backup_pc;
    protected int            backup_sr;
    protected int            backup_ssp;
    protected int            backup_usp;
    /**
     * Reused for every redraw and emptied at the start of each.
     */
    private   final StringBuilder buffer            = new StringBuilder();
    private   final String   highlightStartTag= "<font color=red>";
    private   final String   highlightEndTag  = "</font>";
    private   final String   newlineTag       = "<br>";
    private   final JTextPane cpuDisplay;

    public CPU_Frame () {
        this.cpuDisplay = new JTextPane();
        cpuDisplay.setEditable (false);
        cpuDisplay.setFocusable (false);
        // a monospaced font the HTML honours, small enough for the nine rows in the 330 x 150 panel
        cpuDisplay.setFont (new Font (Font.MONOSPACED, Font.PLAIN, 11));
        cpuDisplay.setContentType ("text/html");
        // Makes the HTML view use the monospaced font set above instead of its own default.
        cpuDisplay.putClientProperty (JTextPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setLayout (new BoxLayout (this, BoxLayout.PAGE_AXIS));
        add (Box.createRigidArea (new Dimension (0, 2)));
        add (cpuDisplay);
    }

    public CPU_Frame (Cpu cpu) {
        this();
        this.cpu = cpu;
    }

    public CPU_Frame (Cpu cpu, int framerate) {
        this();
        this.cpu = cpu;
        this.framerate = framerate;
    }

    public void attachCPU (Cpu cpu) {
        this.cpu = cpu;
        // Redraws at once, but only if the new CPU's values differ from the stored backups.
        updateDisplay();
    }

    public void setWithDisassembly (boolean value) {
        withInst = value;
    }

    @Override
    public void setFrameRate (int framerate) {
        this.framerate = framerate;
    }

    @Override
    public void startThread () {
        // A Thread can be started only once: one is built with the current framerate whenever none exists.
        if (thread == null) {
            thread = new CPU_Frame_Thread (this, framerate);
        }
        thread.start();
    }

    @Override
    public void stopThread () {
        if (thread != null) {
            thread.interrupt();
            // Spins until the thread has ended, so a following startThread can't run next to an
            // old thread; the null then lets startThread build a fresh one.
            while (thread.getState() != Thread.State.TERMINATED) {}
            thread = null;
        }
    }

    @Override
    public void updateDisplay () {
        // Redraws only when the PC or a register has changed since the last redraw. Every
        // exception is swallowed, so a missing or non-m68kCore cpu just leaves the display as it was.
        try {
            int akt_pc = cpu.getPC();
            // perform updates only if PC or a register has changed (a loop such as DBRA D0,* keeps the PC)
            if (akt_pc != backup_pc || registersChanged()) {
                // Reached only after registersChanged has compared against the backups, which the
                // append calls below then overwrite one by one.
                buffer.delete (0, buffer.length());
                buffer.append ("<html>");

                // Eight rows, one per register index, each with Dn and An, and on some rows
                // followed by PC, SSP, USP, SR or the flags.
                appendDataAddrReg (0);  appendPC (akt_pc);
                buffer.append (newlineTag);

                appendDataAddrReg (1);  buffer.append (newlineTag);

                appendDataAddrReg (2);  appendSSP();
                buffer.append (newlineTag);

                appendDataAddrReg (3);  appendUSP();
                buffer.append (newlineTag);

                appendDataAddrReg (4);  buffer.append (newlineTag);

                appendDataAddrReg (5);  appendSR();
                buffer.append (newlineTag);

                appendDataAddrReg (6);  buffer.append (newlineTag);

                appendDataAddrReg (7);  appendFlags();
                buffer.append (newlineTag);

                // A ninth row with the disassembled next instruction, left out after
                // setWithDisassembly(false).
                if (withInst == true) {
                    appendNextInstruction (akt_pc);
                }

                buffer.append ("</html>");
                cpuDisplay.setText (buffer.toString());
            }
        } catch (Exception e) {
            // NOP
        }
    }

    private void appendNextInstruction (int pc) {
        // The opcode word read at pc selects the instruction handler, which decodes from that same
        // address; shortFormat writes its short text, which is then uppercased and shown in green.
        m68kCore core = (m68kCore) cpu;
        DisassembledInstruction di = core.getInstructionAt (pc).disassemble (
            pc, core.readMemoryWord (pc));
        StringBuilder sb = new StringBuilder();
        di.shortFormat (sb);
        // The address is printed as eight upper-case hex digits: pc 0x1a2b gives "[00001A2B] ".
        buffer.append ("[")
            .append (String.format ("%08x", pc).toUpperCase()).append ("] ")
            .append ("<font color=green>")
            .append (sb.toString().toUpperCase())
            .append ("</font>");
    }

    private void appendDataAddrReg (int reg) {
        m68kCore core = (m68kCore) cpu;

        // output data register
        buffer.append (String.format ("D%01x = ", reg));
        int akt_data_reg = core.getDataRegisterLong (reg);
        // Only a changed value is wrapped in the red tag: D0 going from 0 to 42 prints <font
        // color=red>0000002A</font>, while an unchanged value prints just 0000002A.
        if (akt_data_reg != backup_data_regs [reg]) {
            buffer.append (highlightStartTag);
        }
        buffer.append (String.format ("%08x", akt_data_reg).toUpperCase());
        if (akt_data_reg != backup_data_regs [reg]) {
            buffer.append (highlightEndTag);
        }
        // The backup is updated right after drawing, so the next redraw compares against this
        // value.
        backup_data_regs [reg] = akt_data_reg;

        buffer.append (String.format ("&nbsp; A%01x = ", reg));

        // output address register
        int akt_addr_reg = core.getAddrRegisterLong (reg);
        if (akt_addr_reg != backup_addr_regs [reg]) {
            buffer.append (highlightStartTag);
        }
        buffer.append (String.format ("%08x", akt_addr_reg).toUpperCase());
        if (akt_addr_reg != backup_addr_regs [reg]) {
            buffer.append (highlightEndTag);
        }
        backup_addr_regs [reg] = akt_addr_reg;
        buffer.append ("   ");
    }

    private void appendPC (int akt_pc) {
        buffer.append ("&nbsp; PC&nbsp; = ");
        if (akt_pc != backup_pc) {
            buffer.append (highlightStartTag);
        }
        buffer.append (String.format ("%08x", akt_pc).toUpperCase());
        if (akt_pc != backup_pc) {
            buffer.append (highlightEndTag);
        }
        // appendPC only picks the colour; whether to redraw at all was already decided in
        // updateDisplay.
        backup_pc = akt_pc;
    }

    private void appendSSP () {
        m68kCore core = (m68kCore) cpu;
        buffer.append ("&nbsp; SSP = ");
        int akt_ssp = core.getSSP();
        if (akt_ssp != backup_ssp) {
            buffer.append (highlightStartTag);
        }
        buffer.append (String.format ("%08x", akt_ssp).toUpperCase());
        if (akt_ssp != backup_ssp) {
            buffer.append (highlightEndTag);
        }
        backup_ssp = akt_ssp;
    }

    private void appendUSP () {
        m68kCore core = (m68kCore) cpu;
        buffer.append ("&nbsp; USP = ");
        int akt_usp = core.getUSP();
        if (akt_usp != backup_usp) {
            buffer.append (highlightStartTag);
        }
        buffer.append (String.format ("%08x", akt_usp).toUpperCase());
        if (akt_usp != backup_usp) {
            buffer.append (highlightEndTag);
        }
        backup_usp = akt_usp;
    }

    private void appendSR () {
        m68kCore core = (m68kCore) cpu;
        buffer.append ("&nbsp; SR&nbsp; = ");
        int akt_sr = core.getSR();
        if (akt_sr != backup_sr) {
            buffer.append (highlightStartTag);
        }
        // SR is printed as a full eight-digit word, e.g. 0x2700 as 00002700.
        buffer.append (String.format ("%08x", akt_sr).toUpperCase());
        if (akt_sr != backup_sr) {
            buffer.append (highlightEndTag);
        }
        backup_sr = akt_sr;
    }

    private void appendFlags () {
        // the SR drawn by appendSR, which comes before
        int flags = backup_sr;
        // Letters come in X, N, Z, V, C order, set flags in upper case and clear ones in gray
        // lower case; an SR with only Z and C set shows xnZvC.
        buffer.append ("&nbsp; FLG = ");
        // extend (carry)
        if ((flags & m68kCore.X_FLAG) == m68kCore.X_FLAG) buffer.append ("X");
        else buffer.append ("<font color=gray>x</font>");
        // negative
        if ((flags & m68kCore.N_FLAG) == m68kCore.N_FLAG) buffer.append ("N");
        else buffer.append ("<font color=gray>n</font>");
        // zero
        if ((flags & m68kCore.Z_FLAG) == m68kCore.Z_FLAG) buffer.append ("Z");
        else buffer.append ("<font color=gray>z</font>");
        // overflow
        if ((flags & m68kCore.V_FLAG) == m68kCore.V_FLAG) buffer.append ("V");
        else buffer.append ("<font color=gray>v</font>");
        // carry
        if ((flags & m68kCore.C_FLAG) == m68kCore.C_FLAG) buffer.append ("C");
        else buffer.append ("<font color=gray>c</font>");
    }

    /**
     * Compares the live values with the backups without changing them; a difference in any of the
     * eight D or A registers, SR, SSP or USP counts.
     */
    private boolean registersChanged () {
        m68kCore core = (m68kCore) cpu;
        for (int i=0; i<8; i++) {
            if (core.getDataRegisterLong (i) != backup_data_regs [i] || core.getAddrRegisterLong (i) != backup_addr_regs [i]) {
                return true;
            }
        }
        return core.getSR() != backup_sr || core.getSSP() != backup_ssp || core.getUSP() != backup_usp;
    }

    @Override
    public int getMinWidth () {
        return 512;
    }

    @Override
    public int getMaxWidth () {
        return 512;
    }

    @Override
    public int getAktWidth () {
        return this.getWidth();
    }

    @Override
    public int getMinHeight () {
        return 256;
    }

    @Override
    public int getMaxHeight () {
        return 256;
    }

    @Override
    public int getAktHeight () {
        return this.getHeight();
    }

}
