/*
 * Runs short 68000 programs to check MOVEM, branches and condition tests, register operations, and
 * moves to SR and USP. Results are compared both as disassembly text and as register and memory
 * contents. run builds fresh RAM with reset vectors SSP 0x8000 and PC 0x400 and then resets the
 * CPU. step disassembles at the current PC before executing, so the text it returns names the
 * instruction that just ran.
 */
package m68k;

import static org.junit.jupiter.api.Assertions.*;

import NKC.memory.MemorySpace;
import m68k.impl.m68kCore;
import org.junit.jupiter.api.Test;

class MoveControlTest {

    private MemorySpace m;

    /** A 68000 with SSP 0x8000 running the words from 0x400. */
    private m68kCore run(int... words) {
        m = new MemorySpace(64);
        m.setRAM(0, 0xFFFF);
        m.writeLong(0, 0x8000);
        m.writeLong(4, 0x400);
        for (int i = 0; i < words.length; i++) m.writeWord(0x400 + 2 * i, words[i]);
        m68kCore cpu = new m68kCore(68000);
        cpu.setAddressSpace(m);
        cpu.reset();
        return cpu;
    }

    private String step(m68kCore cpu) {
        cpu.disassemble(cpu.getPC());
        cpu.execute();
        return cpu.shortFormat();
    }

    @Test
    void movemStoresAndLoadsRegisterLists() {
        // Mask 0xE080 with predecrement stores d0-d2/a0 as four longs (16 bytes); mask 0x0270 with
        // postincrement loads d4-d6/a1.
        m68kCore cpu = run(0x48E7, 0xE080, 0x4CDF, 0x0270, 0x4C90, 0x0003);
        for (int n = 0; n < 8; n++) cpu.setDataRegisterLong(n, n + 1);
        cpu.setAddrRegisterLong(0, 0x600);
        // A negative word, so movem.w is seen sign-extending into d0 as 0xFFFF8001.
        m.writeWord(0x600, 0x8001);
        assertEquals("movem.l d0-d2/a0,-(a7)", step(cpu));
        assertEquals(0x8000 - 16, cpu.getAddrRegisterLong(7));
        // d0 lands at the lowest address 0x7FF0 and a0 at the highest 0x7FFC, so the reload puts 3
        // (d2) into d6 and 0x600 into a1.
        assertEquals(1, m.readLong(0x7FF0));
        assertEquals(0x600, m.readLong(0x7FFC));
        assertEquals("movem.l (a7)+,d4-d6/a1", step(cpu));
        assertEquals(0x8000, cpu.getAddrRegisterLong(7));
        assertEquals(3, cpu.getDataRegisterLong(6));
        assertEquals(0x600, cpu.getAddrRegisterLong(1));
        assertEquals("movem.w (a0),d0-d1", step(cpu));
        assertEquals(0xFFFF8001, cpu.getDataRegisterLong(0));
    }

    @Test
    void branchesAndConditions() {
        // moveq #2,d0 ; dbra d0,* ; sne d1 ; tst.b d1 ; beq.s * ; bmi.w $402
        m68kCore cpu = run(0x7002, 0x51C8, 0xFFFE, 0x56C1, 0x4A01, 0x67FE, 0x6B00, 0xFFF4);
        // d0 counts 2, then 1 and 0 while branching back; the third dbra takes it to -1 and falls
        // through to 0x406.
        step(cpu);
        assertEquals("dbra d0,$402", step(cpu));
        assertEquals(0x402, cpu.getPC());
        step(cpu);
        step(cpu);
        assertEquals(0x406, cpu.getPC());
        // Only the low word is decremented, so d0 reads 0xFFFF rather than 0xFFFFFFFF.
        assertEquals(0xFFFF, cpu.getDataRegisterLong(0));
        assertEquals("sne d1", step(cpu));
        // moveq #2 left Z clear and dbra does not touch flags, so sne sets the byte; tst.b then
        // sets N, beq falls through and bmi branches.
        assertEquals(0xFF, cpu.getDataRegisterLong(1));
        assertEquals("tst.b d1", step(cpu));
        assertEquals("beq.s $40a", step(cpu));
        assertEquals("bmi.w $402", step(cpu));
        assertEquals(0x402, cpu.getPC());
        // CCR, then HI LS GE LT GT LE
        int[][] cases = { {0x08, 1, 0, 0, 1, 0, 1}, {0x0A, 1, 0, 1, 0, 1, 0}, {0x04, 0, 1, 1, 0, 0, 1}, {0x01, 0, 1, 1, 0, 1, 0} };
        // Codes 2, 3, 12, 13, 14 and 15 are HI, LS, GE, LT, GT and LE. With CCR 0x08 (N only), LT
        // and LE hold because N differs from V.
        int[] conditions = {2, 3, 12, 13, 14, 15};
        for (int[] c : cases) {
            cpu.setCCRegister(c[0]);
            for (int i = 0; i < 6; i++) assertEquals(c[i + 1] == 1, cpu.testCC(conditions[i]), "ccr " + c[0] + " cc " + conditions[i]);
        }
    }

    @Test
    void registerOperations() {
        // exg d0,a0 ; swap d1 ; ext.w d2 ; ext.l d2 ; tas (a0) ; clr.w d3 ; link a6,#-$8 ; unlk a6 ; movep.l d4,$0(a0) ; movep.w $0(a0),d5
        m68kCore cpu = run(0xC188, 0x4841, 0x4882, 0x48C2, 0x4AD0, 0x4243, 0x4E56, 0xFFF8, 0x4E5E, 0x09C8, 0x0000, 0x0B08, 0x0000);
        // exg moves 0x700 into a0, which tas and movep then use as their address.
        cpu.setDataRegisterLong(0, 0x700);
        cpu.setDataRegisterLong(1, 0x12348000);
        cpu.setDataRegisterLong(2, 0x1111_1180);
        cpu.setDataRegisterLong(3, 0xFFFFFFFF);
        cpu.setDataRegisterLong(4, 0x11223344);
        assertEquals("exg d0,a0", step(cpu));
        assertEquals(0x700, cpu.getAddrRegisterLong(0));
        assertEquals("swap d1", step(cpu));
        assertEquals(0x80001234, cpu.getDataRegisterLong(1));
        // The swap result 0x80001234 sets N, giving 0x2708 with the mask still 7.
        assertEquals(0x2708, cpu.getSR());
        step(cpu);
        assertEquals(0x1111FF80, cpu.getDataRegisterLong(2));
        step(cpu);
        assertEquals(0xFFFFFF80, cpu.getDataRegisterLong(2));
        assertEquals("tas (a0)", step(cpu));
        assertEquals(0x80, m.readByte(0x700));
        // Z set means the byte was zero when tested; bit 7 is then set, giving 0x80.
        assertEquals(0x2704, cpu.getSR());
        assertEquals("clr.w d3", step(cpu));
        assertEquals(0xFFFF0000, cpu.getDataRegisterLong(3));
        assertEquals("link a6,#-$8", step(cpu));
        assertEquals(0x7FFC, cpu.getAddrRegisterLong(6));
        // link pushes a6 (a7 = 0x7FFC), copies a7 into a6, then adds -8, so a7 = 0x7FF4.
        assertEquals(0x7FF4, cpu.getAddrRegisterLong(7));
        step(cpu);
        assertEquals(0x8000, cpu.getAddrRegisterLong(7));
        assertEquals("movep.l d4,$0(a0)", step(cpu));
        // movep.l writes to every other byte from 0x700, so the mask keeps 0x11 and 0x22 at 0x700
        // and 0x702.
        assertEquals(0x11002200, m.readLong(0x700) & 0xFF00FF00);
        step(cpu);
        assertEquals(0x1122, cpu.getDataRegisterLong(5));
    }

    @Test
    void moveToStatusAndUserStack() {
        // move.l a0,usp ; move.w #$1f,ccr ; move.w sr,d0 ; move.w #$0000,sr ; move.l a0,usp
        m68kCore cpu = run(0x4E60, 0x44FC, 0x001F, 0x40C0, 0x46FC, 0x0000, 0x4E60);
        // Vector 8 (privilege violation) points to 0x1000.
        m.writeLong(32, 0x1000);
        cpu.setAddrRegisterLong(0, 0x4000);
        assertEquals("move.l a0,usp", step(cpu));
        assertEquals("move.w #$1f,ccr", step(cpu));
        assertEquals("move.w sr,d0", step(cpu));
        assertEquals(0x271F, cpu.getDataRegisterLong(0));
        step(cpu);
        // Clearing S switches a7 to the USP 0x4000 loaded earlier, while the SSP stays 0x8000.
        assertEquals(0x4000, cpu.getAddrRegisterLong(7));
        assertEquals(0x8000, cpu.getSSP());
        step(cpu);
        assertEquals(0x1000, cpu.getPC());
        // The second move to USP is privileged in user mode; the stacked PC 0x40C is that
        // instruction's own address.
        assertEquals(0x40C, m.readLong(0x7FFC));
    }
}
