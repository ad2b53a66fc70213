/*
 * Shows its text underlined in link blue with a hand cursor, and on a click hands the URL given to
 * setUrl to SystemSpecifics.launchWebBrowser.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

/**
 * A label that looks like a link and opens its page in the web browser when clicked.
 */
public class LinkLabel extends JLabel {

    private String url;

    public LinkLabel() {
        setForeground(new Color(0, 102, 204));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                // Any exception, including the one URI.create throws for a null or malformed url,
                // is printed to the platform log instead of reaching the event thread.
                try {
                    SystemSpecifics.launchWebBrowser(url);
                } catch (Exception X) {
                    X.printStackTrace(Platform.log);
                }
            }
        });
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setText(String text) {
        // The html wrapper makes Swing draw the underline; null passes through unwrapped so the
        // label can still be cleared.
        super.setText(text != null ? "<html><u>" + text + "</u></html>" : null);
    }
}
