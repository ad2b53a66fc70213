/*
 * Builds a scrollable vertical list with one AddOnPanel for each add-on that hasExpired, and shows
 * it in a dialog owned by the launcher. showIfAnyExpired opens that dialog only when AddOn reports
 * an expiry since the last login.
 */
package zenvarix.launcher;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import zenvarix.AddOn;
import zenvarix.util.ScrollPanel;

/**
 * The add-ons whose licences have expired, each with its Renew button.
 */
public class LicenseRenewalForm extends JPanel {

    public LicenseRenewalForm(Launcher launcher) {
        JPanel addOnsPanel = new ScrollPanel();
        addOnsPanel.setLayout(new BoxLayout(addOnsPanel, BoxLayout.Y_AXIS));
        for (AddOn addOn : AddOn.getAddOns()) {
            if (addOn.hasExpired()) {
                addOnsPanel.add(new AddOnPanel(launcher, addOn));
            }
        }
        JScrollPane addOnsScroller = new JScrollPane(addOnsPanel);
        // The horizontal bar is turned off because ScrollPanel tracks the viewport width, so rows
        // are fitted to the width instead of scrolling sideways.
        addOnsScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setLayout(new BorderLayout());
        add(addOnsScroller, BorderLayout.CENTER);
    }

    public static void show(Launcher launcher) {
        JDialog dialog = new JDialog(launcher, "Renew expired licences");
        dialog.setContentPane(new LicenseRenewalForm(launcher));
        launcher.showWindow(dialog);
    }

    public static void showIfAnyExpired(Launcher launcher) {
        if (AddOn.anyExpiredSinceLastLogin()) {
            show(launcher);
        }
    }
}
