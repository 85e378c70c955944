/*
 * Swing panel showing the GDP64K graphics controller registers as HTML text, with values that
 * changed since the previous refresh drawn in red. updateDisplay reads the registers from the
 * static GDP64K.regs array and the page register from the attached gdp, formats them, and then
 * stores a register snapshot in backup for the next comparison. A GDP64K_Frame_Thread is built
 * with this panel and the frame rate; startThread starts it, stopThread interrupts it and waits
 * for it to end, and a later startThread creates a new one. The size is fixed at 512x256.
 */
package NKC.hardware;

import NKC.Frame;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public final class GDP64K_Frame extends JPanel implements Frame {

  private final JTextPane gdpDisplay;

  protected GDP64K gdp;
  protected GDP64K_Frame_Thread thread;

  /**
   * Default refresh rate; the two-argument constructor and setFrameRate pass a new rate on to the
   * thread.
   */
  protected int framerate = 25;

  /**
   * Reused on every refresh; updateDisplay clears it before building new text.
   */
  private final StringBuilder buffer = new StringBuilder();

  private final String highlightStartTag = "<font color=red>";
  private final String highlightEndTag = "</font>";
  private final String newlineTag = "<br>";

  // Backup of the register values (highlighting of changed values)
  private int[] backup;

// ----------------------------------------------------------------------  
// Constructor
// ----------------------------------------------------------------------  
  public GDP64K_Frame() {

    gdpDisplay = new JTextPane();
    gdpDisplay.setEditable(false);
    gdpDisplay.setFocusable(false);
    gdpDisplay.setFont(new Font("Andale Mono", Font.PLAIN, 12));
    // HTML content type makes setText parse the string as markup, so &nbsp; pads the labels into
    // columns and <br> breaks lines.
    gdpDisplay.setContentType("text/html");

    this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    this.add(Box.createRigidArea(new Dimension(0, 2)));
    this.add(gdpDisplay);

    // Index n holds register n for n = 0 to 15, as filled by saveRegs.
    backup = new int[17];

    // Erzeugt auch einen (inneren) FrameThread
    thread = new GDP64K_Frame_Thread(this, framerate);
  }

// ----------------------------------------------------------------------  
// Constructor (Setzt Verweis auf GDP)
// ----------------------------------------------------------------------  
  public GDP64K_Frame(GDP64K gdp) {
    this();
    this.gdp = gdp;
    // Snapshot taken at once, so the first refresh highlights only registers changed after
    // attachment.
    saveRegs();  
  }

  public GDP64K_Frame(GDP64K gdp, int framerate) {
    this();
    this.gdp = gdp;
    saveRegs();  
    // Runs after this() has built the thread, so the new rate is forwarded to it too.
    setFrameRate(framerate);
  }
  
// ----------------------------------------------------------------------  
// Speichern der aktuellen Systemwerte ("Highlighting für geänderte Werte")
// -----------------------------------------------------------------------

  private void saveRegs() {
    // Copies registers 0 to F through the gdp accessors into backup[0..15]; updateDisplay treats
    // any difference from these values as a change.
    backup[0] = gdp.readGDP64Reg0();
    backup[1] = gdp.readGDP64Reg1();
    backup[2] = gdp.readGDP64Reg2();
    backup[3] = gdp.readGDP64Reg3();
    backup[4] = gdp.readGDP64Reg4();
    backup[5] = gdp.readGDP64Reg5();
    backup[6] = gdp.readGDP64Reg6();
    backup[7] = gdp.readGDP64Reg7();
    backup[8] = gdp.readGDP64Reg8();
    backup[9] = gdp.readGDP64Reg9();
    backup[10] = gdp.readGDP64RegA();
    backup[11] = gdp.readGDP64RegB();
    backup[12] = gdp.readGDP64RegC();
    backup[13] = gdp.readGDP64RegD();
    backup[14] = gdp.readGDP64RegE();
    backup[15] = gdp.readGDP64RegF();
  }

// ----------------------------------------------------------------------  
// Hook für GDP
// ----------------------------------------------------------------------  
  public void attachGDP(GDP64K gdp) {
    // No snapshot is taken here, so the refresh compares against the old backup and highlights
    // every register that differs from it.
    this.gdp = gdp;
    updateDisplay();
  }

// ----------------------------------------------------------------------  
// Setzen der aktuellen Framerate (=Hardware)
// ----------------------------------------------------------------------  
  @Override
  public void setFrameRate(int framerate) {
    this.framerate = framerate;
    // After stopThread the thread is null; the rate is then only stored and used when startThread
    // builds the next thread.
    if (thread != null) {
      thread.setFrameRate(framerate);
    }
  }

// ----------------------------------------------------------------------  
// Starten des Threads
// ----------------------------------------------------------------------    
  @Override
  public void startThread() {
    // A Thread object can be started only once, so after stopThread a new one is built with the
    // current rate.
    if (thread == null) {
      thread = new GDP64K_Frame_Thread(this, framerate);
    }

    thread.start();
  }

// ----------------------------------------------------------------------  
// Anhalten des Threads
// ----------------------------------------------------------------------    
  @Override
  public void stopThread() {
    if (thread != null) {

      thread.interrupt();
      // Busy-waits until the thread has actually ended, so no refresh runs after the reference is
      // cleared; a thread never started ends the wait at once.
      while (thread.isAlive()) {
        // Warten bis Thread terminiert
      }
      // Cleared so that a later startThread builds a new thread and setFrameRate stops forwarding.
      thread = null;
    }
  }

// ----------------------------------------------------------------------  
// Display aktualisieren (Draw REGISTERS)
// ----------------------------------------------------------------------
  @Override
  public void updateDisplay() {

    // Hilfswerte
    int xpos = (GDP64K.regs[8] & 0xff) * 256 + (GDP64K.regs[9] & 0xff);
    // Each position joins an MSB and an LSB register into 16 bits, e.g. regs[8]=0x01 and
    // regs[9]=0x2C give X = 1*256+44 = 300; the & 0xff keeps a negative byte from going below
    // zero.
    int ypos = (GDP64K.regs[10] & 0xff) * 256 + (GDP64K.regs[11] & 0xff);
    // These flags are single bits of CTRL1 (regs[1]): bit 0 pen down, bit 1 pen or eraser, bit 2
    // write speed, bit 3 write area.
    String pe = "PEN/ERASER = " + (((GDP64K.regs[1] & 0x01) == 0x01) ? "DOWN" : "UP");
    String pm = "PEN MODE &nbsp;&nbsp;= " + (((GDP64K.regs[1] & 0x02) == 0x02) ? "PEN" : "ERASER");
    String wm = "WRITE MODE = " + (((GDP64K.regs[1] & 0x04) == 0x04) ? "SPEED" : "NORMAL");
    String wa = "WRITE AREA = " + (((GDP64K.regs[1] & 0x08) == 0x08) ? "512x256" : "4096x4096");
    String lm = "LINE MODE &nbsp;= ";
    // the line type is bits 1-0 of CTRL2; bits 3-2 are the character orientation
    switch (GDP64K.regs[2] & 3) {
      case 0:
        lm += "CONTINUOUS";
        break;
      case 1:
        lm += "DOTTED";
        break;
      case 2:
        lm += "DASHED";
        break;
      case 3:
        lm += "DASH-DOTTED";
        break;
    }

    // Pages
    int wp = (gdp.readGDP64Page() & 0xc0) >> 6;
    // Bits 7-6 of the page register give the write page and bits 5-4 the read page, e.g. 0x90
    // gives write page 2 and read page 1.
    int rp = (gdp.readGDP64Page() & 0x30) >> 4;

    // Registeranzeige aufbauen, geänderte Werte hervorheben
    buffer.delete(0, buffer.length());
    buffer.append("<html>");
    // Each line shows a register as two hex digits, wrapped in the red font tags when it differs
    // from backup, followed by one decoded value; registers 4 and 6 are not listed.
    buffer.append("STATUS = ").append((backup[0] != GDP64K.regs[0]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[0]&0xFF)).append((backup[0] != GDP64K.regs[0]) ? highlightEndTag: "").append("&nbsp; ").append(pe).append(newlineTag);
    buffer.append("CTRL1 &nbsp;= ").append((backup[1] != GDP64K.regs[1]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[1]&0xFF)).append((backup[1] != GDP64K.regs[1]) ? highlightEndTag: "").append("&nbsp; ").append(pm).append(newlineTag);
    buffer.append("CTRL2 &nbsp;= ").append((backup[2] != GDP64K.regs[2]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[2]&0xFF)).append((backup[2] != GDP64K.regs[2]) ? highlightEndTag: "").append("&nbsp; ").append(wm).append(newlineTag);
    buffer.append("CSIZE &nbsp;= ").append((backup[3] != GDP64K.regs[3]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[3]&0xFF)).append((backup[3] != GDP64K.regs[3]) ? highlightEndTag: "").append("&nbsp; ").append(wa).append(newlineTag);
    buffer.append("DELTAX = ").append((backup[5] != GDP64K.regs[5]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[5]&0xFF)).append((backup[5] != GDP64K.regs[5]) ? highlightEndTag: "").append("&nbsp; ").append(lm).append(newlineTag);
    buffer.append("DELTAY = ").append((backup[7] != GDP64K.regs[7]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[7]&0xFF)).append((backup[7] != GDP64K.regs[7]) ? highlightEndTag: "").append(String.format("&nbsp; WRITEPAGE %d &nbsp;READPAGE %d", wp, rp)).append(newlineTag);
    buffer.append("X MSB &nbsp;= ").append((backup[8] != GDP64K.regs[8]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[8]&0xFF)).append((backup[8] != GDP64K.regs[8]) ? highlightEndTag: "").append("&nbsp; XPOS = ").append(xpos).append(newlineTag);
    buffer.append("X LSB &nbsp;= ").append((backup[9] != GDP64K.regs[9]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[9]&0xFF)).append((backup[9] != GDP64K.regs[9]) ? highlightEndTag: "").append("&nbsp; YPOS = ").append(ypos).append(newlineTag);
    buffer.append("Y MSB &nbsp;= ").append((backup[10] != GDP64K.regs[10]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[10]&0xFF)).append((backup[10] != GDP64K.regs[10]) ? highlightEndTag: "").append(newlineTag);
    buffer.append("Y LSB &nbsp;= ").append((backup[11] != GDP64K.regs[11]) ? highlightStartTag: "").append(String.format("%02x",  GDP64K.regs[11]&0xFF)).append((backup[11] != GDP64K.regs[11]) ? highlightEndTag: "");
    // The snapshot is saved only after these comparisons, so each highlight marks a change since
    // the previous refresh. toUpperCase then changes the whole string, tags included, which HTML
    // accepts.
    buffer.append("</html>");

    // Backup aktualisieren
    saveRegs();

    // Anzeige aktualisieren
    gdpDisplay.setText(buffer.toString().toUpperCase());
  }

  /**
   * Minimum and maximum are equal, so the panel is fixed at 512x256; the Akt values report the
   * actual component size.
   */
  @Override
  public int getMinWidth() {
    return 512;
  }

  @Override
  public int getMaxWidth() {
    return 512;
  }

  @Override
  public int getAktWidth() {
    return getWidth();
  }

  @Override
  public int getMinHeight() {
    return 256;
  }

  @Override
  public int getMaxHeight() {
    return 256;
  }

  @Override
  public int getAktHeight() {
    return getHeight();
  }
}
