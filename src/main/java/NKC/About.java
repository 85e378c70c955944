/*
 * Builds a small window showing a read-only HTML text in a borderless scroll pane and shows it as
 * soon as it is constructed. Clicking a link in that text hands its URL to the system's default
 * browser through openWebpage.
 */
package NKC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Constructing an instance is enough to display it, because initUI ends with setVisible(true).
 */
public class About extends JFrame {

    public About() {
        initUI();
    }

    private void initUI() {
    	setTitle("NDR Klein Computer Emulation");
        setLayout(new BorderLayout());

        setBackground(Color.GRAY);

        // The path is relative to the working directory, and ImageIcon does not throw when the
        // file is missing, so the window still opens without its icon.
        ImageIcon icon = new ImageIcon("images/icon.png");
        setIconImage(icon.getImage());

        JEditorPane aboutText = new JEditorPane();
        aboutText.setContentType("text/html");
        aboutText.setText("<html><body>"
                + "<font face='Arial' size='5'>"
                + "<div align=center><h1>NDR Klein Computer Emulation</h1></div>"
                + "<div align=center><h2>40 Jahre NDR Klein Computer</h2></div>"
                + "<p>Nach weiteren vielen Stunden der Entwicklung stelle ich hier die zweite Version des Emulators für den legendären von Rolf-Dieter Klein entwickelten Computers vor, der im deutschen Fernsehen vorgestellt wurde und nachgebaut werden konnte.</p>"
                + "<p>Die Emulation darf nach Belieben für private Zwecke verwendet werden. Die Benutzung erfolgt auf eigene Gefahr, jedwede Haftung ist ausgeschlossen. Der komerzielle Einsatz und Vertrieb ist untersagt.</p>"
                + "<p>Ich bin dankbar für jede Art der Unterstützung, die es mir auch in Zukunft ermöglicht, die Software weiterzuentwickeln sowie die Homepage zu pflegen und zu betreiben. <a href=\"https://www.paypal.me/ExampleAuthor\">Spende über PayPal</a></p>"
                + "<p>© 2024 Max Beispiel. <a href=\"https://www.emulator-homepage.example\">www.emulator-homepage.example</a><br>Alle Rechte vorbehalten.</p>"
                + "</font>"
                + "</body></html>");
        // JEditorPane only reports hyperlink events while it is not editable, so the links stop
        // working if this is removed.
        aboutText.setEditable(false);
        aboutText.setOpaque(true);
        aboutText.addHyperlinkListener(e -> {
            // Only clicks (ACTIVATED) open a browser, while the hover events ENTERED and EXITED
            // are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                openWebpage(e.getURL().toString());
            }
        });

        JScrollPane scrollPane = new JScrollPane(aboutText);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);

        setSize(400, 400);
        // Closing this window disposes only this frame and does not end the application.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Link failures from a malformed URI or a failed browser launch are printed and swallowed, so
     * a bad link cannot break the Swing event thread.
     */
    private void openWebpage(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
