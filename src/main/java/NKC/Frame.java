package NKC;

/**
 * A card's or CPU's panel in the main window, refreshed by its own thread.
 */
public interface Frame {

    public void updateDisplay();

    /**
     * Config.addFrame calls this once, right after attaching the panel's card or CPU.
     */
    public void startThread();
    public void stopThread();
    public void setFrameRate(int framerate);

    public int getMinWidth();
    public int getMaxWidth();
    public int getAktWidth();

    public int getMinHeight();
    public int getMaxHeight();
    public int getAktHeight();
}
