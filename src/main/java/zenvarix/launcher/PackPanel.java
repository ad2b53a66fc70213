/*
 * Builds one card for a starter pack: its name, an optional blurb, an optional thumbnail from
 * boot/packs/<name>.jpg, and a download button. The constructor runs initComponents and then init,
 * because init writes into widgets that initComponents creates. init sets the button from the
 * launcher's status for each required add-on; a click queues those add-ons and the pack's intro
 * slides with the launcher and hides the enclosing dialog.
 */
package zenvarix.launcher;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class PackPanel extends JPanel {

    /**
     * The launcher is asked for add-on status and queue contents, and it receives the queued
     * downloads and slides.
     */
    Launcher launcher;
    StarterPack pack;

    public PackPanel(Launcher launcher, StarterPack pack) {
        this.launcher = launcher;
        this.pack = pack;
        initComponents();
        init();
    }

    /**
     * Only ever disables the button, so a later call cannot bring back an enabled "Download"
     * state.
     */
    void init() {
        label.setText(pack.name);
        // A null or empty blurb hides the text area, and GridBagLayout then gives it no space.
        if (pack.blurb != null && !pack.blurb.equals("")) {
            blurbText.setText(pack.blurb);
        } else {
            blurbText.setVisible(false);
        }
        // Resolved against the working directory, and the name must match the pack name exactly,
        // plus ".jpg".
        File thumb = new File("boot/packs/", pack.name + ".jpg");
        if (thumb.exists()) {
            thumbIcon.setIcon(new ImageIcon(thumb.toString()));
        } else {
            // no thumbnail
            thumbIcon.setPreferredSize(new Dimension(thumbIcon.getPreferredSize().width, 0));
        }

        // check whether the required addons are installed or queued
        boolean alreadyInstalled = true;
        // Both flags start true and are cleared by the loop. Example: add-on A is INSTALLED and B
        // has status NO but is in installsQueued, so installed becomes false and downloading stays
        // true, giving "Downloading". If B were NO and not queued, the button would stay enabled.
        // An empty add-on list leaves both true, giving "INSTALLED".
        boolean alreadyDownloading = true;
        for (String addon : pack.requiredAddOns) {
            if (launcher.getStatus(addon) != Launcher.Status.INSTALLED) {
                alreadyInstalled = false;
                if (launcher.getStatus(addon) == Launcher.Status.NO && (!launcher.installsQueued.contains(addon))) {
                    alreadyDownloading = false;
                }
            }
        }
        // Installed wins when both flags are true; when neither is, the button keeps its enabled
        // "Download" label.
        if (alreadyInstalled) {
            downloadButton.setText("INSTALLED");
            downloadButton.setEnabled(false);
        } else if (alreadyDownloading) {
            downloadButton.setText("Downloading");
            downloadButton.setEnabled(false);
        }
        // Makes the layout take in the hidden blurb and any zeroed thumbnail height.
        validate();
    }

    private void initComponents() {

        blurbText = new JTextArea();
        label = new JLabel();
        downloadButton = new JButton();
        thumbIcon = new JLabel();

        // Same grey as the blurb area, so the text area blends into the card.
        setBackground(new java.awt.Color(231, 230, 230));
        setBorder(BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255), 2));
        setLayout(new GridBagLayout());

        blurbText.setBackground(new java.awt.Color(231, 230, 230));
        blurbText.setColumns(10);
        blurbText.setEditable(false);
        blurbText.setFont(new java.awt.Font("Arial", 0, 12));
        blurbText.setLineWrap(true);
        blurbText.setWrapStyleWord(true);
        // Grid: the thumbnail sits in column 0 and spans every row, the name is row 0, the blurb
        // row 1, and the button column 3 of row 2.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 8, 0, 8);
        add(blurbText, gridBagConstraints);

        // Bold and 5 points larger than the label's default font.
        label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | java.awt.Font.BOLD,
                label.getFont().getSize() + 5));
        label.setForeground(java.awt.Color.decode("0xFF6D22"));
        label.setText("Pack Name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Column 1 takes all spare width, which pushes the button to the right edge.
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(4, 8, 0, 0);
        add(label, gridBagConstraints);

        downloadButton.setText("Download");
        downloadButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                downloadButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 8);
        add(downloadButton, gridBagConstraints);

        // Reserves 115 by 75 for the image; init drops the height to 0 when no thumbnail file
        // exists.
        thumbIcon.setPreferredSize(new java.awt.Dimension(115, 75));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(4, 8, 4, 0);
        add(thumbIcon, gridBagConstraints);

    }

    /**
     * The button is disabled first, so another click cannot queue the same add-ons again.
     */
    private void downloadButtonActionPerformed(ActionEvent evt) {
        downloadButton.setEnabled(false);
        downloadButton.setText("Downloading");
        for (String addon : pack.requiredAddOns) {
            launcher.queueDownload(addon);
        }
        launcher.addRequiredAddOns(pack.requiredAddOns);
        launcher.queueSlides(pack.introSlides);
        // Hides the dialog without disposing it; when the panel is not inside a JDialog the result
        // is null and nothing is hidden.
        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this);
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    // Variables declaration - do not modify
    private JTextArea blurbText;
    private JButton downloadButton;
    private JLabel label;
    private JLabel thumbIcon;
    // End of variables declaration
}
