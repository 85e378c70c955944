package NKC;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * TODO skeleton, filled in under its issue.
 */
public class HexEdit2Text extends JPanel implements MouseWheelListener, ChangeListener {

    public HexEdit2Text() {
    }

    public void beginFile() {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    @Override
    public void stateChanged(ChangeEvent e) {
    }
}
