package NKC.hardware;

import NKC.Frame;

import java.util.concurrent.TimeUnit;

/**
 * Thread-class for the frame that displays the CPU properties
 */
public class Z80_Frame_Thread extends Thread {
    private final Frame frame;
    private int frameRate;
    private int frameDuration;

    public Z80_Frame_Thread(Frame frame, int framerate) {
        this.frame = frame;
        setFrameRate(framerate);
        // Lowest priority so display refresh yields to the CPU thread.
        setPriority(MIN_PRIORITY);
    }

    /**
     * Sets the frame rate and adjusts the waiting time.
     *
     * @param framerate new frame rate
     */
    public void setFrameRate(int framerate) {
        frameRate = framerate;
        // Integer milliseconds per frame, e.g. 25 fps gives 40 ms; a framerate of 0 throws
        // ArithmeticException, and above 1000 gives 0 ms with no pause.
        frameDuration = 1000 / frameRate;
    }

    /**
     * Thread main; refreshs registers displays according to the CPU state;
     * registers which were changed will be shown in red
     */
    @Override
    public void run() {
        while (true) {
            try {
                frame.updateDisplay();
                TimeUnit.MILLISECONDS.sleep(frameDuration);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by sleep before leaving, so the state stays
                // visible to callers.
                interrupt();
                return;
            }
        }
    } // run
} // Z80_Frame_Thread
