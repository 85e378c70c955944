package NKC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import NKC.hardware.IOE_Driver;
import NKC.memory.MemorySpace;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebugWindowsTest {

    private static HexEditText newStore(int bytes) {
        HexEdit.nibbleData = new HexEditData(bytes * 2);
        for (int i = 0; i < bytes * 2; i++)
            HexEdit.nibbleData.append(0x10);
        return HexEdit.textPanel = new HexEditText();
    }

    private static int nibbles(int from, int count) {
        int value = 0;
        for (int i = from; i < from + count; i++)
            value = value << 4 | HexEdit.nibbleData.get(i);
        return value;
    }

    @Test
    void storeFollowsMemoryWrites() {
        // The hex editor's store holds getEndAddress()+1 bytes: exactly the memory, no extra row.
        assertEquals(0xFFFF, new MemorySpace(64).getEndAddress());
        newStore(0x10000);
        assertEquals(0x20000, HexEdit.nibbleData.size());
        assertEquals(0, nibbles(0, 2));
        HexEdit.writeWord(0x10010, 0x1234);
        assertEquals(0x1234, nibbles(0x20, 4));
        HexEdit.writeByte(0xFFFF, 0x1AB);
        assertEquals(0xAB, nibbles(0x1FFFE, 2));
        HexEdit.writeLong(0xFFFC, 0x89ABCDEF);
        assertEquals(0x89ABCDEF, nibbles(0x1FFF8, 8));
        HexEdit.writeLong(0xFFFE, 0x12345678);
        assertEquals(0xCDEF, nibbles(0x1FFFC, 4));
    }

    private static void type(HexEditText panel, String text) {
        for (char ch : text.toCharArray())
            panel.getKeyListeners()[0].keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    private static void press(HexEditText panel, int keyCode) {
        panel.getKeyListeners()[0].keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void typingWritesMemory() {
        MemorySpace mem = new MemorySpace(64);
        mem.setRAM(0, 0xFFFF);
        HexEditText panel = newStore(0x10000);
        type(panel, "4g1");
        assertEquals(0x41, mem.readByte(0));
        assertEquals(0x41, nibbles(0, 2));
        press(panel, KeyEvent.VK_DOWN);
        type(panel, "f");
        assertEquals(0xF0, mem.readByte(17));
        press(panel, KeyEvent.VK_UP);
        press(panel, KeyEvent.VK_UP);
        type(panel, "7");
        assertEquals(0x07, mem.readByte(1));

        int charWidth = panel.getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 14)).charWidth('0');
        panel.getMouseListeners()[0].mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 4 + 60 * charWidth + 1, 1, 1, false));
        type(panel, "Z");
        assertEquals('Z', mem.readByte(3));
        assertEquals('Z', nibbles(6, 2));
        press(panel, KeyEvent.VK_LEFT);
        type(panel, "\u0001a");
        assertEquals('a', mem.readByte(3));
        assertEquals(0, mem.readByte(4));
        panel.getMouseListeners()[0].mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 4 + 12 * charWidth + 1, 1, 1, false));
        type(panel, "C");
        assertEquals(0x0C, mem.readByte(1));
    }

    @Test
    void memoryMapMergesRuns() {
        MemorySpace mem = new MemorySpace(64);
        mem.setROM(0, 0x3FFF);
        mem.setRAM(0x4000, 0x7FFF);
        mem.setIO(-8, new IOE_Driver(null, mem.mainhandlers));
        assertEquals(List.of("000000-003FFF  ROM", "004000-007FFF  RAM", "008000-00FFF7  NONE",
                "00FFF8-00FFF9  I/O", "00FFFA-00FFFF  NONE"), MemMap.ranges(mem));
    }
}
