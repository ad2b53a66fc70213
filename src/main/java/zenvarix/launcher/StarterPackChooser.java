/*
 * Lists one PackPanel for each pack in StarterPack.packs, in that list's order, inside a vertical
 * scroller whose rows fit its width.
 */
package zenvarix.launcher;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import java.awt.BorderLayout;

import zenvarix.util.ScrollPanel;

/**
 * The starter packs, one PackPanel each, offered on a first start.
 */
public class StarterPackChooser extends JPanel {

    public StarterPackChooser(Launcher launcher) {
        JPanel packsPanel = new ScrollPanel();
        packsPanel.setLayout(new BoxLayout(packsPanel, BoxLayout.Y_AXIS));
        // Reading StarterPack.packs here first runs the directory scan if the class is not yet
        // initialised.
        for (StarterPack pack : StarterPack.packs) {
            packsPanel.add(new PackPanel(launcher, pack));
        }
        JScrollPane packsScroller = new JScrollPane(packsPanel);
        packsScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setLayout(new BorderLayout());
        add(packsScroller, BorderLayout.CENTER);
    }
}
