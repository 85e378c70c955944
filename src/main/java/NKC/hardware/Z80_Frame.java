package NKC.hardware;

import NKC.Cpu;
import NKC.Frame;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import z80.impl.z80Core;

/**
 * Class for displaying CPU properties
 */
public final class Z80_Frame extends JPanel implements Frame {
    // update thread
    protected z80Core z80;
    /**
     * Created in the no-arg constructor with the default rate; setFrameRate passes a new rate on.
     */
    protected Z80_Frame_Thread thread;
    protected int framerate = 25;

    // Instruction output
    protected boolean withInst = true;

    // copies of CPU registers for checking changes
    protected int backup_a, backup_b, backup_c, backup_d, backup_e, backup_h, backup_l, backup_f;
    /**
     * Shadow-set values (A', B', ...) kept apart from the main set so both columns are highlighted
     * independently.
     */
    protected int shadow_a, shadow_b, shadow_c, shadow_d, shadow_e, shadow_h, shadow_l, shadow_f;
    protected int backup_pc, backup_sp, backup_ix, backup_iy;

    /**
     * Reused for every refresh; cleared at the start of each rebuild rather than reallocated.
     */
    private final StringBuilder buffer;  // string buffer (to be faster than single string chaining)

    // html tags
    private final String highlightStartTag = "<font color=red>";     // register values (reg.+flags) in red if value was changed
    /**
     * Must follow every highlightStartTag so the red colour does not spill into later text.
     */
    private final String highlightEndTag = "</font>";
    private final String newlineTag = "<br>";       // end of line

    // output
    private final JTextPane cpuDisplay;                             // the register/flag display within the assembler window

    /**
     * default constructor
     */
    public Z80_Frame() {
        buffer = new StringBuilder();

        // Display (instructions & registers)
        cpuDisplay = new JTextPane();
        cpuDisplay.setEditable(false);
        cpuDisplay.setFocusable(false);
        cpuDisplay.setFont(new Font("Andale Mono", Font.PLAIN, 12));
        // HTML content type is needed for the font and br tags built into buffer to render instead
        // of showing literally.
        cpuDisplay.setContentType("text/html");

        // Layout
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(Box.createRigidArea(new Dimension(0, 2)));
        add(cpuDisplay);

        // Thread
        thread = new Z80_Frame_Thread(this, framerate);
    } // constructor

    /**
     * constructor with parameter
     *
     * @param cpu CPU to bind with
     */
    public Z80_Frame(Cpu cpu) {
        // Runs the default constructor first so the display and thread exist before the CPU is
        // bound.
        this();

        // Throws ClassCastException if the CPU is not a z80Core; the display reads z80-specific
        // registers.
        z80 = (z80Core) cpu;
    } // constructor

    public Z80_Frame(Cpu cpu, int framerate) {
        this();

        z80 = (z80Core) cpu;
        setFrameRate(framerate);
    } // constructor

    /**
     * Assigns a CPU to the frame.
     *
     * @param cpu CPU to assign
     */
    public void attachCPU(Cpu cpu) {
        z80 = (z80Core) cpu;
        // Requires a non-null cpu; updateDisplay dereferences z80 immediately.
        updateDisplay();
    }

    /**
     * Sets the output of the next instruction
     *
     * @param value printing active?
     */
    public void setWithDisassembly(boolean value) {
        // Takes effect on the next redraw; with false, the disassembly line is left out.
        withInst = value;
    }

    /**
     * Sets the frame rate of the frame and of its refresh thread
     *
     * @param framerate frame rate of the frame
     */
    @Override
    public void setFrameRate(int framerate) {
        this.framerate = framerate;
        if (thread != null) {
            thread.setFrameRate(framerate);
        }
    }

    /**
     * starts the refresh thread
     */
    @Override
    public void startThread() {
        // A stopped thread is discarded, and a Thread cannot be started twice, so a fresh one is
        // built here.
        if (thread == null) {
            thread = new Z80_Frame_Thread(this, framerate);
        }
        thread.start();
    } // startThread

    /**
     * terminates the refresh thread
     */
    @Override
    public void stopThread() {
        if (thread != null) {
            thread.interrupt();
            // Busy-waits until run() has returned, so no updateDisplay call overlaps with what
            // follows; this spins a core meanwhile. A thread never started ends the wait at once.
            while (thread.isAlive()) { /* wait */ }
            thread = null;
        }
    } // stopThread

    /**
     * Updates the CPU display.
     */
    @Override
    public void updateDisplay() {
        // Throws NullPointerException if no CPU was bound by constructor or attachCPU.
        int akt_pc = z80.getPC();

        // Redraws only when PC or a register changed since the last redraw, so a halted CPU costs
        // nothing per frame; PC 0 always redraws so the reset state is shown even before the first
        // backup differs.
        if ((akt_pc != backup_pc) || akt_pc == 0 || registersChanged()) {
            // init
            buffer.delete(0, buffer.length());
            buffer.append("<html>");

            // single registers
            // Registers, colored if chaged
            appendRegsA();
            // Row order pairs the 8-bit register lines with PC, SP, IX, IY on the right;
            // newlineTag ends each row.
            appendPC(akt_pc);
            buffer.append(newlineTag);

            appendRegsB();
            appendSP();
            buffer.append(newlineTag);

            appendRegsC();
            buffer.append(newlineTag);

            appendRegsD();
            appendIX();
            buffer.append(newlineTag);

            appendRegsE();
            appendIY();
            buffer.append(newlineTag);

            appendRegsH();
            buffer.append(newlineTag);

            appendRegsL();
            buffer.append("&nbsp;&nbsp; Flags");
            buffer.append(newlineTag);

            appendRegsF();
            // The flag letters decode the current F, shown beside its hex value on the same row.
            appendFlags();
            buffer.append(newlineTag);

            if (withInst) {
                appendNextInstruction(akt_pc);
            }

            // update display
            buffer.append("</html>");
            cpuDisplay.setText(buffer.toString());

            // each register is kept as drawn by its append method, PC as read above
            backup_pc = akt_pc;
        }
    } // updateDisplay

    private void appendRegsA() {
        buffer.append("A = ");
        int akt = z80.getRegA();
        // The comparison is repeated after appending the value so the open and close tags always
        // pair up.
        if (akt != backup_a) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_a) {
            buffer.append(highlightEndTag);
        }
        // The entity lacks its closing semicolon; HTML parsers generally still read it as a space.
        buffer.append("&nbsp;&nbsp: A' = ");
        int sha = z80.getRegAx();
        if (sha != shadow_a) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_a) {
            buffer.append(highlightEndTag);
        }
        backup_a = akt;
        shadow_a = sha;
    } // appendRegsA

    private void appendRegsB() {
        buffer.append("B = ");
        int akt = z80.getRegB();
        if (akt != backup_b) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_b) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: B' = ");
        int sha = z80.getRegBx();
        if (sha != shadow_b) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_b) {
            buffer.append(highlightEndTag);
        }
        backup_b = akt;
        shadow_b = sha;
    } // appendRegsB

    private void appendRegsC() {
        buffer.append("C = ");
        int akt = z80.getRegC();
        if (akt != backup_c) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_c) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: C' = ");
        int sha = z80.getRegCx();
        if (sha != shadow_c) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_c) {
            buffer.append(highlightEndTag);
        }
        backup_c = akt;
        shadow_c = sha;
    } // appendRegsC

    private void appendRegsD() {
        buffer.append("D = ");
        int akt = z80.getRegD();
        if (akt != backup_d) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_d) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: D' = ");
        int sha = z80.getRegDx();
        if (sha != shadow_d) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_d) {
            buffer.append(highlightEndTag);
        }
        backup_d = akt;
        shadow_d = sha;
    } // appendRegsD

    private void appendRegsE() {
        buffer.append("E = ");
        int akt = z80.getRegE();
        if (akt != backup_e) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_e) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: E' = ");
        int sha = z80.getRegEx();
        if (sha != shadow_e) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_e) {
            buffer.append(highlightEndTag);
        }
        backup_e = akt;
        shadow_e = sha;
    } // appendRegsE

    private void appendRegsH() {
        buffer.append("H = ");
        int akt = z80.getRegH();
        if (akt != backup_h) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_h) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: H' = ");
        int sha = z80.getRegHx();
        if (sha != shadow_h) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_h) {
            buffer.append(highlightEndTag);
        }
        backup_h = akt;
        shadow_h = sha;
    } // appendRegsH

    private void appendRegsL() {
        buffer.append("L = ");
        int akt = z80.getRegL();
        if (akt != backup_l) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_l) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: L' = ");
        int sha = z80.getRegLx();
        if (sha != shadow_l) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_l) {
            buffer.append(highlightEndTag);
        }
        backup_l = akt;
        shadow_l = sha;
    } // appendRegsL

    private void appendRegsF() {
        buffer.append("F = ");
        int akt = z80.getRegF();
        if (akt != backup_f) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", akt));
        if (akt != backup_f) {
            buffer.append(highlightEndTag);
        }
        buffer.append("&nbsp;&nbsp: F' = ");
        int sha = z80.getRegFx();
        if (sha != shadow_f) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%02X", sha));
        if (sha != shadow_f) {
            buffer.append(highlightEndTag);
        }
        backup_f = akt;
        shadow_f = sha;
    } // appendRegsF

    private void appendPC(int akt_pc) {
        buffer.append("&nbsp;&nbsp; PC = ");
        // Compares the PC updateDisplay read against backup_pc, the same baseline it uses to
        // decide whether to redraw.
        if (akt_pc != backup_pc) {
            buffer.append(highlightStartTag);
        }
        // Four hex digits for 16-bit registers, e.g. 4660 prints as 0x1234; 8-bit registers use
        // two.
        buffer.append(String.format("0x%04X", akt_pc));
        if (akt_pc != backup_pc) {
            buffer.append(highlightEndTag);
        }
    } // appendPC

    private void appendSP() {
        buffer.append("&nbsp;&nbsp; SP = ");
        int akt_sp = z80.getRegSP();
        if (akt_sp != backup_sp) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%04X", akt_sp));
        if (akt_sp != backup_sp) {
            buffer.append(highlightEndTag);
        }
        backup_sp = akt_sp;
    } // appendSP

    private void appendIX() {
        buffer.append("&nbsp;&nbsp; IX = ");
        int akt_ix = z80.getRegIX();
        if (akt_ix != backup_ix) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%04X", akt_ix));
        if (akt_ix != backup_ix) {
            buffer.append(highlightEndTag);
        }
        backup_ix = akt_ix;
    } // appendIX

    private void appendIY() {
        buffer.append("&nbsp;&nbsp; IY = ");
        int akt_iy = z80.getRegIY();
        if (akt_iy != backup_iy) {
            buffer.append(highlightStartTag);
        }
        buffer.append(String.format("0x%04X", akt_iy));
        if (akt_iy != backup_iy) {
            buffer.append(highlightEndTag);
        }
        backup_iy = akt_iy;
    } // appendIY

    /**
     * appends the flags to the buffer;
     * set flags in upper case, cleared flags in gray lower case
     */
    private void appendFlags() {
        int flags = backup_f;	// as drawn by appendRegsF, which comes before

        buffer.append("&nbsp;&nbsp; ");
        // Bit masks follow the Z80 F layout: 128 S, 64 Z, 16 H, 4 P/V, 2 N, 1 C; bits 8 and 32 are
        // not shown.
        if ((flags & z80Core.SIGN_MASK) == z80Core.SIGN_MASK) {
            buffer.append("S ");
        } else {
            buffer.append("<font color=gray>s </font>");
        }
        if ((flags & z80Core.ZERO_MASK) == z80Core.ZERO_MASK) {
            buffer.append("Z ");
        } else {
            buffer.append("<font color=gray>z </font>");
        }
        if ((flags & z80Core.HALFCARRY_MASK) == z80Core.HALFCARRY_MASK) {
            buffer.append("H ");
        } else {
            buffer.append("<font color=gray>h </font>");
        }
        if ((flags & z80Core.PARITY_MASK) == z80Core.PARITY_MASK) {
            buffer.append("PV ");
        } else {
            buffer.append("<font color=gray>pv </font>");
        }
        if ((flags & z80Core.ADDSUB_MASK) == z80Core.ADDSUB_MASK) {
            buffer.append("N ");
        } else {
            buffer.append("<font color=gray>n </font>");
        }
        if ((flags & z80Core.CARRY_MASK) == z80Core.CARRY_MASK) {
            buffer.append("C");
        } else {
            buffer.append("<font color=gray>c</font>");
        }
    } // appendFlags

    /**
     * Appends the next instruction to be executed
     */
    private void appendNextInstruction(int pc) {
        String inst;

        // Disassembles at the given PC; shortFormat then returns the text of that decoded
        // instruction. The trace logs with the same disassembler, on the CPU as its lock.
        synchronized (z80) {
            z80.disassemble(pc);
            inst = z80.shortFormat();
        }

        buffer.append("[").append(String.format("%04X", pc)).append("] ").append("<font color=green>").append(inst.toUpperCase()).append("</font>");
    } // appendNextInstruction


    /**
     * True when a register differs from the value last drawn, so a loop back to the same PC
     * (a breakpoint hit again) redraws.
     */
    private boolean registersChanged() {
        return z80.getRegA() != backup_a || z80.getRegB() != backup_b || z80.getRegC() != backup_c
            || z80.getRegD() != backup_d || z80.getRegE() != backup_e || z80.getRegH() != backup_h
            || z80.getRegL() != backup_l || z80.getRegF() != backup_f
            || z80.getRegAx() != shadow_a || z80.getRegBx() != shadow_b || z80.getRegCx() != shadow_c
            || z80.getRegDx() != shadow_d || z80.getRegEx() != shadow_e || z80.getRegHx() != shadow_h
            || z80.getRegLx() != shadow_l || z80.getRegFx() != shadow_f
            || z80.getRegSP() != backup_sp || z80.getRegIX() != backup_ix || z80.getRegIY() != backup_iy;
    }

    /**
     * Minimum width of frame (e.g. for blank labels)
     *
     * @return mininum width
     */
    @Override
    public int getMinWidth() {
        // Fixed 512 x 256 size: min and max are equal so the frame neither grows nor shrinks.
        return 512;
    }

    /**
     * Maximum width of frame (for scroll pane)
     *
     * @return maximum width
     */
    @Override
    public int getMaxWidth() {
        return 512;
    }

    /**
     * Current width of the frame
     *
     * @return current frame width
     */
    @Override
    public int getAktWidth() {
        return getWidth();
    }

    /**
     * Minimum height of frame (e.g. for blank labels)
     *
     * @return mininum height
     */
    @Override
    public int getMinHeight() {
        return 256;
    }

    /**
     * Maximum height of frame (for scroll pane)
     *
     * @return maximum height
     */
    @Override
    public int getMaxHeight() {
        return 256;
    }

    /**
     * Current height of the frame
     *
     * @return current frame height
     */
    @Override
    public int getAktHeight() {
        return getHeight();
    }
} // Z80_Frame
