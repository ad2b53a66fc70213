/*
 * Paints each button as an anti-aliased rounded face and outline, then lets BasicButtonUI draw the
 * text and icon on top. One stateless instance serves every button through createUI, so no
 * per-button state may be kept in fields. The button is made non-opaque so the parent's background
 * shows at the corners outside the rounded face.
 */
package zenvarix.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The launcher's buttons: white text on a dark rounded face, which shows on the black
 * main window and on the light grey add-on panels alike. The face is lighter under the
 * mouse, darker when pressed, and dim when disabled.
 */
public class MScopeButtonUI extends BasicButtonUI {

    private static final MScopeButtonUI buttonUI = new MScopeButtonUI();

    private static final Color FACE = new Color(64, 64, 64);
    private static final Color ROLLOVER = new Color(96, 96, 96);
    private static final Color PRESSED = new Color(32, 32, 32);
    private static final Color DISABLED = new Color(112, 112, 112);
    private static final Color EDGE = new Color(160, 160, 160);

    public static ComponentUI createUI(JComponent c) {
        return buttonUI;
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        Insets insets = UIManager.getInsets("Button.insets");
        // Only a button with no border gets padding from the look and feel's Button.insets; a
        // border set by the application is kept.
        if (b.getBorder() == null && insets != null) {
            b.setBorder(new BorderUIResource.EmptyBorderUIResource(insets));
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel model = ((AbstractButton) c).getModel();
        // Painting on a disposed copy of the graphics keeps the anti-aliasing hint and colours
        // from leaking into super.paint.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled wins over every other state, and pressed also needs armed, so dragging off a
        // held button shows the plain face.
        if (!model.isEnabled()) {
            g2.setColor(DISABLED);
        } else if (model.isArmed() && model.isPressed()) {
            g2.setColor(PRESSED);
        } else if (model.isRollover()) {
            g2.setColor(ROLLOVER);
        } else {
            g2.setColor(FACE);
        }
        // Width and height minus one keep the 10-pixel-arc outline inside the bounds; an 80 by 24
        // button is drawn over pixels 0 to 79 by 0 to 23.
        g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 10, 10);
        g2.setColor(EDGE);
        g2.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 10, 10);
        g2.dispose();
        super.paint(g, c);
    }
}
