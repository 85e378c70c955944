package NKC.hardware;

import java.util.concurrent.TimeUnit;

// ------------------------------------------------------------------------
// This thread drives the GDP screen refresh and the VBL timing
// ------------------------------------------------------------------------

public class GDP64K_Thread extends java.lang.Thread {

  private final GDP64K gdp;         // GDP reference
  private final GDP64K_Screen scr;

  private int frameRate;            // frames pro diplay refresh
  private int vblCounter;           // Counter, in welchem Frame der Interrupt gemeldet wird
  
  private long frameCounter;
  private long sumFrameTimes;

  // ---------------------------------------------------------------------------
  // Constructor, setzt GDP und Screen als Parameter
  // ---------------------------------------------------------------------------
  public GDP64K_Thread(GDP64K gdp, GDP64K_Screen scr) {
    this.gdp = gdp;
    this.scr = scr;

    // Two frames per VBL cycle by default; the frame period is 1e9/(25*frameRate) ns, which is 20
    // ms at rate 2.
    frameRate = 2;
    vblCounter = frameRate;

    frameCounter = 0;
    sumFrameTimes = 0;
  }

  // ---------------------------------------------------------------------------
  // Run = Thread
  // ---------------------------------------------------------------------------
  @Override
  public void run() {

    while (!isInterrupted() ) {
      try {

        long startFrame = System.nanoTime();
        long endFrame   = startFrame + 1000000000/(25*frameRate);
        
        // vbl interrupt (start second half of refresh cycle)
        vblCounter--;
        // vblEnd and vblStart both fire in the frame where the counter reaches zero, so vblEnd
        // happens before the redraw and vblStart after the wait.
        if (vblCounter==0) {
          gdp.vblEnd();
        }
        
        // one frame (redraw screen)
        doFrame();
        
        // wait until end of refresh cycle
        while (System.nanoTime() < endFrame) {
          // Sleeps in 1 ms steps, so a frame can overrun its end time by up to about 1 ms.
          TimeUnit.MICROSECONDS.sleep(1000); 
        }

        // vbl interrupt (restart first half of refresh cycle)
        if (vblCounter==0) {
          gdp.vblStart();
          vblCounter = frameRate;
        }
        
      } catch (InterruptedException e) {
        System.out.println("GDP64Thread beendet: "+frameCounter+" Frames ausgegeben.");
        // Sleeping clears the interrupt flag when it throws, so it is set again here to make the
        // loop condition end the thread.
        interrupt();
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Ausgabe eines einzelnen Frames
  // ---------------------------------------------------------------------------
  private void doFrame() {
    frameCounter++;
    sumFrameTimes +=  scr.updateScreen();
  }

  // ---------------------------------------------------------------------------
  // VBL-Intervall
  // ---------------------------------------------------------------------------
  public void setFrameRate(int rate) {
    // Only rates 1 to 8 are accepted; anything else falls back to 2. The counter is reset so the
    // new period applies from the next frame.
    if (rate > 0 & rate <= 8) {
        frameRate = rate;
    } else {
        frameRate = 2;
    }
    vblCounter = frameRate;
  }
  
}
