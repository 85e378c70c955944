/*
 * Tests reset, cycle counts, the CPU panel, exception processing, call-level tracking and
 * addressing modes on a 68008. run loads fresh RAM and points vectors 2 to 47 at 0x2000 + 4n, so
 * the PC after an exception identifies the vector taken. It puts the program at 0x400 and resets
 * the CPU. next only disassembles at the PC without executing, so tests can check text before
 * calling execute.
 */
package m68k;

import static org.junit.jupiter.api.Assertions.*;

import NKC.hardware.CPU_Frame;
import NKC.memory.MemorySpace;
import javax.swing.JTextPane;
import m68k.impl.m68kCore;
import org.junit.jupiter.api.Test;

class m68kCoreTest {

    private MemorySpace m;

    /** A 68008 with SSP 0x8000, the program at 0x400 and vector n leading to 0x2000 + 4n. */
    private m68kCore run(int... words) {
        m = new MemorySpace(64);
        m.setRAM(0, 0xFFFF);
        m.writeLong(0, 0x8000);
        m.writeLong(4, 0x400);
        // For example, trap #3 uses vector 35, which leads to 0x2000 + 140.
        for (int n = 2; n < 48; n++) m.writeLong(4 * n, 0x2000 + 4 * n);
        for (int i = 0; i < words.length; i++) m.writeWord(0x400 + 2 * i, words[i]);
        m68kCore cpu = new m68kCore(68008);
        cpu.setAddressSpace(m);
        cpu.reset();
        return cpu;
    }

    private String next(m68kCore cpu) {
        cpu.disassemble(cpu.getPC());
        return cpu.shortFormat();
    }

    @Test
    void resetStartsAtTheVectorsAndRuns() {
        m68kCore cpu = run(0x203C, 0x8000, 0x0000, 0x7000);       // move.l #$80000000,d0 ; moveq #0,d0
        assertEquals(0x400, cpu.getPC());
        assertEquals(0x8000, cpu.getSSP());
        assertEquals(0x2700, cpu.getSR());
        assertEquals("move.l #$80000000,d0", next(cpu));
        // The instruction is three words long, so the 68008 adds 3 × 4 = 12 cycles to the base 12.
        assertEquals(12 + 12, cpu.execute());                      // 68008: 4 more per word fetched
        assertEquals(0x80000000, cpu.getDataRegisterLong(0));
        // The loaded value 0x80000000 sets N; the following moveq #0 gives Z instead.
        assertEquals(0x2708, cpu.getSR());
        cpu.execute();
        assertEquals(0x2704, cpu.getSR());
    }

    @Test
    void cpuPanelShowsRegistersAndNextInstruction() {
        m68kCore cpu = run(0x4E71);
        cpu.setDataRegisterLong(3, 0xCAFE);
        CPU_Frame frame = new CPU_Frame(cpu);
        frame.updateDisplay();
        // Strips HTML tags and non-breaking spaces, then collapses whitespace, so the contains
        // checks do not depend on layout.
        String text = ((JTextPane) frame.getComponent(1)).getText().replaceAll("<[^>]*>|&#160;", " ").replaceAll("\\s+", " ");
        for (String s : new String[] {"D3 = 0000CAFE", "A7 = 00008000", "PC = 00000400", "SSP = 00008000", "SR = 00002700", "[00000400] NOP"}) {
            assertTrue(text.contains(s), s + " in " + text);
        }
    }

    @Test
    void cpuPanelFollowsRegistersAtTheSamePc() {
        m68kCore cpu = run(0x51C8, 0xFFFE);                        // dbra d0,* keeps the PC
        cpu.setDataRegisterLong(0, 5);
        CPU_Frame frame = new CPU_Frame(cpu);
        frame.updateDisplay();
        // dbra takes d0 from 5 to 4 and branches back to the same PC; the panel must still show
        // the new D0.
        cpu.execute();
        frame.updateDisplay();
        String text = ((JTextPane) frame.getComponent(1)).getText().replaceAll("<[^>]*>|&#160;", " ").replaceAll("\\s+", " ");
        assertTrue(text.contains("D0 = 00000004"), text);
    }

    @Test
    void cpuPanelKeepsTheValuesItDrew() {
        run(0x4E71);
        // D1 changes while the panel draws, after D1 was drawn and before SR is read
        m68kCore cpu = new m68kCore(68008) {
            @Override
            public int getSR() {
                if (getDataRegisterLong(1) == 0) setDataRegisterLong(1, 0x11111111);
                return super.getSR();
            }
        };
        cpu.setAddressSpace(m);
        cpu.reset();
        CPU_Frame frame = new CPU_Frame(cpu);
        frame.updateDisplay();
        frame.updateDisplay();
        String text = ((JTextPane) frame.getComponent(1)).getText().replaceAll("<[^>]*>|&#160;", " ").replaceAll("\\s+", " ");
        assertTrue(text.contains("D1 = 11111111"), text);
    }

    @Test
    void exceptionsGoThroughTheVectorTable() {
        m68kCore cpu = run(0x4E43, 0xA000, 0x4AFC, 0x46FC, 0x0000, 0x4E73);
        cpu.execute();                                             // trap #3: vector 35, PC after it
        assertEquals(0x2000 + 4 * 35, cpu.getPC());
        // The frame holds the SR word at the SSP and the return PC just above it; for trap that is
        // the next instruction, 0x402.
        assertEquals(0x402, cpu.readMemoryLong(cpu.getSSP() + 2));
        assertEquals(0x2700, cpu.readMemoryWord(cpu.getSSP()));
        assertEquals("trap #3", next(run(0x4E43)));
        cpu.setPC(0x402);
        cpu.execute();                                             // line A: vector 10, PC of the opcode
        assertEquals(0x2000 + 40, cpu.getPC());
        // Line A stacks the address of the opcode itself, not the address after it.
        assertEquals(0x402, cpu.readMemoryLong(cpu.getSSP() + 2));
        cpu.setPC(0x404);
        assertEquals("illegal", next(cpu));
        cpu.execute();
        // illegal uses vector 4, so the PC becomes 0x2010.
        assertEquals(0x2000 + 16, cpu.getPC());
        cpu.setPC(0x406);
        cpu.setSR(0x0000);                                         // user mode: A7 is the USP
        assertEquals(0, cpu.getAddrRegisterLong(7));
        int ssp = cpu.getSSP();
        cpu.execute();                                             // move.w #0,sr: privilege violation
        assertEquals(0x2000 + 32, cpu.getPC());
        // The violation switches to the SSP and pushes 6 bytes (SR plus PC), stacking the faulting
        // PC 0x406.
        assertEquals(ssp - 6, cpu.getAddrRegisterLong(7));
        assertEquals(0x406, cpu.readMemoryLong(ssp - 4));
        cpu.setPC(0x40A);
        cpu.execute();                                             // rte back to user mode at 0x406
        assertEquals(0x406, cpu.getPC());
        assertEquals(0, cpu.getSR());
        // rte pops SR 0 and PC 0x406, returning to user mode with the SSP back at its value before
        // the trap.
        assertEquals(ssp, cpu.getSSP());
        cpu = run(0xFFFF);
        assertEquals("dc.w $ffff", next(cpu));
        cpu.execute();
        // 0xFFFF is a line F opcode: it disassembles as data and traps through vector 11 (0x202C).
        assertEquals(0x2000 + 44, cpu.getPC());
        cpu = run(0x7005, 0x41BC, 0x0004);                         // moveq #5,d0 ; chk.w #4,d0
        cpu.execute();
        cpu.execute();
        // 5 exceeds the bound 4, so chk takes vector 6 (0x2018).
        assertEquals(0x2000 + 24, cpu.getPC());
    }

    @Test
    void callLevelFollowsCallsAndReturns() {
        // bsr.s +4 ; nop ; nop ; jsr $40c.w ; rts ; rts
        m68kCore cpu = run(0x6104, 0x4E71, 0x4E71, 0x4EB8, 0x040C, 0x4E75, 0x4E75);
        assertEquals("bsr.s $406", next(cpu));
        cpu.execute();
        // bsr raises the level to 1 and pushes 0x402; the jsr raises it to 2, and each rts lowers
        // it.
        assertEquals(1, cpu.getCallLevel());
        assertEquals(0x402, cpu.readMemoryLong(cpu.getAddrRegisterLong(7)));
        cpu.execute();
        assertEquals(2, cpu.getCallLevel());
        cpu.disassemble(0x40C);
        assertTrue(cpu.formatInstruction(2).matches("00040c  4e75 +\\| \\| rts"), cpu.formatInstruction(2));
        cpu.execute();
        cpu.execute();
        assertEquals(0x402, cpu.getPC());
        assertEquals(0, cpu.getCallLevel());
        cpu.setPC(0x40C);
        cpu.execute();
        // An rts at level 0 leaves the level at 0 rather than going negative.
        assertEquals(0, cpu.getCallLevel());
    }

    @Test
    void addressingModes() {
        m68kCore cpu = run(
            0x3219,                 // move.w (a1)+,d1
            0x3421,                 // move.w -(a1),d2
            0x3629, 0x0004,         // move.w $4(a1),d3
            0x3831, 0x10FE,         // move.w -$2(a1,d1.w),d4      d1 = 0x1234 -> 0x1232
            0x3A38, 0x0600,         // move.w $0600.w,d5
            0x2C39, 0x0000, 0x0600, // move.l $00000600.l,d6
            0x3E3A, 0x01E6,         // move.w $1e6(pc),d7           0x418 + 0x1e6 = 0x5fe
            0x303B, 0x00EA,         // move.w -$16(pc,d0.w),d0      0x41c - 0x16 + 0x1e8 = 0x5ee
            0x2449,                 // movea.l a1,a2
            0x34BC, 0x00FF,         // move.w #$ff,(a2)
            0x1F01);                // move.b d1,-(a7)              a7 moves by 2
        // 0x5EE and 0x5FE are the PC-relative targets; 0x600 and 0x604 serve the a1-based reads.
        // 0x602 is never written here, so the long read from 0x600 is 0x12340000.
        m.writeWord(0x5EE, 0x1234);
        m.writeWord(0x5FE, 0xAAAA);
        m.writeWord(0x600, 0x1234);
        m.writeWord(0x604, 0x5678);
        cpu.setAddrRegisterLong(1, 0x600);
        cpu.setDataRegisterLong(0, 0x1E8);
        String[] text = { "move.w (a1)+,d1", "move.w -(a1),d2", "move.w $4(a1),d3", "move.w -$2(a1,d1.w),d4",
            "move.w $0600.w,d5", "move.l $00000600.l,d6", "move.w $1e6(pc),d7", "move.w -$16(pc,d0.w),d0",
            "movea.l a1,a2", "move.w #$ff,(a2)", "move.b d1,-(a7)" };
        for (String t : text) {
            assertEquals(t, next(cpu));
            cpu.execute();
        }
        // (a1)+ reads 0x600 and leaves a1 at 0x602, so -(a1) reads 0x600 again.
        assertEquals(0x1234, cpu.getDataRegisterLong(1));
        assertEquals(0x1234, cpu.getDataRegisterLong(2));
        assertEquals(0x5678, cpu.getDataRegisterLong(3));
        assertEquals(0x1234, cpu.getDataRegisterLong(5));
        assertEquals(0x12340000, cpu.getDataRegisterLong(6));
        assertEquals(0xAAAA, cpu.getDataRegisterLong(7));
        assertEquals(0x1234, cpu.getDataRegisterLong(0));
        // a2 copied a1, which is back at 0x600, so the immediate store overwrites 0x1234 there.
        assertEquals(0xFF, m.readWord(0x600));
        assertEquals(0x7FFE, cpu.getAddrRegisterLong(7));
        // The byte pushed is the low byte of d1 (0x1234), placed at the even address 0x7FFE.
        assertEquals(0x34, m.readByte(0x7FFE));
    }
}
