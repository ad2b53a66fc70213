/*
 * A Swing panel that lets the signed-in user get one add-on by buying it outright, renting it for
 * a month or trying it for a day, priced in MSP points. The constructor fills in the add-on's
 * name, thumbnail and blurb, hides the choices and shows a busy label, then starts a background
 * thread. That thread loads the content pack and the user's point balance. If both load, it hands
 * off to the event thread to reveal the options, pick a default and resize the window. Each radio
 * button reruns updateCost, which shows either the buy button or the top-up button. Buying records
 * a licence, updates the launcher and the owning add-on panel, and closes the window.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextAreaUI;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

public class BuyAddOnPanel extends JPanel {
    /**
     * Set only by the two-argument constructor; used after a purchase to refresh licences.
     */
    Launcher launcher;
    AddOn addOn;
    AddOnPanel addOnPanel;
    /**
     * Written by the background thread in getContentPackInfo and read by updateCost on the event
     * thread; it stays null until the server answers.
     */
    ContentPack cp;
    /**
     * The user's MSP balance, fetched with cp and compared against the selected cost in
     * updateCost.
     */
    int points;
    private JTextArea blurbText;
    private JButton browseButton;
    private JLabel busyLabel;
    private JPanel buttonsPanel;
    private JButton buyButton;
    private JRadioButton buyOption;
    private JLabel costPane;
    private JRadioButton dayOption;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JLabel label;
    private JRadioButton monthOption;
    private ButtonGroup optionsGroup;
    private JPanel optionsPanel;
    private JButton pointsButton;
    private JLabel pointsLabel;
    private JLabel thumbIcon;

    /** Creates new form BuyAddOnPanel */
    public BuyAddOnPanel() {
	// Builds only the layout; launcher, addOn and addOnPanel stay null, and the action handlers
	// read those fields.
	initComponents();
    }

    public BuyAddOnPanel(Launcher launcher, AddOnPanel addOnPanel) {
	this.launcher = launcher;
	this.addOnPanel = addOnPanel;
	// The add-on comes from the owning panel's field, so addOnPanel must be non-null here.
	this.addOn = addOnPanel.addOn;
	initComponents();
	label.setText(addOn.getFriendlyName());
	blurbText.setUI(new BasicTextAreaUI());
	// The options and the buy button stay hidden until server data arrives, so updateCost cannot
	// be triggered while cp is still null.
	optionsPanel.setVisible(false);
	buyButton.setVisible(false);
	// The blurb is only filled in when the thumbnail file exists; otherwise the text area keeps
	// its empty text.
	if (addOn.getThumb().exists()) {
	    thumbIcon.setIcon(new ImageIcon(addOn.getThumb().toString()));
	    blurbText.setText(addOn.getBlurb());
	}
	busyLabel.setVisible(true);
	// Server calls run off the event dispatch thread so the window can paint the busy label while
	// waiting.
	new Thread() {
	    @Override
	    public void run() {
		getContentPackInfo();
	    }
	}.start();
    }

    /**
     * Runs on the background thread started by the constructor: it fetches the pack by product ID
     * and the balance by user ID, then defers all widget updates except the failure text to the
     * event thread.
     */
    void getContentPackInfo() {
	try {
	    cp = ContentPackServiceFactory.getInstance().getService().get(addOn.productID);
	    points = UserServiceFactory.getInstance().getService().getPoints(Platform.getUser().getId());
	    // A null pack leaves the options hidden and replaces the busy text with a failure message.
	    if (cp == null) {
		busyLabel.setText("Failed to contact server");
	    } else {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			// on the event thread, once the panel is in its window
			final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(BuyAddOnPanel.this);
			// If the panel has no window ancestor yet, nothing is updated and the busy label stays
			// showing.
			if (frame != null) {
			    cp.getLoyaltyPointPrice();
			    cp.getMonthRentalPrice();
			    cp.getDayRentalPrice();
			    // A pack that cannot be rented leaves only the buy choice enabled and selected;
			    // otherwise the month rental is the default.
			    if (!cp.isRentable()) {
				monthOption.setEnabled(false);
				dayOption.setEnabled(false);
				buyOption.setSelected(true);
			    } else {
				monthOption.setSelected(true);
			    }
			    pointsLabel.setText(String.format("You have %d MSP", points));
			    optionsPanel.setVisible(true);
			    busyLabel.setVisible(false);
			    // Called after the default selection so the first cost shown matches the selected
			    // option.
			    updateCost();
			    // Repacks because optionsPanel has just become visible and the window must grow to
			    // fit it.
			    frame.pack();
			}
		    }
		});
	    }
	} catch (Exception ex) {
	    // Any failure in either service call is logged to the platform log, and the options stay
	    // hidden.
	    ex.printStackTrace(Platform.log);
	    busyLabel.setText("Failed to contact server");
	}
    }

    /**
     * Picks the price of the selected option, checking month, then day, then buy, with 0 if none
     * is selected. For example, a month price of 300 against a balance of 250 shows 300, hides the
     * buy button and shows Top Up Points.
     */
    void updateCost() {
	int cost = monthOption.isSelected() ? cp.getMonthRentalPrice() : dayOption.isSelected() ? cp
		.getDayRentalPrice() : buyOption.isSelected() ? cp.getLoyaltyPointPrice() : 0;
	costPane.setText("" + cost);
	// A cost equal to the balance counts as affordable.
	boolean canAfford = cost <= points;
	buyButton.setVisible(canAfford);
	pointsButton.setVisible(!canAfford);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
	// Builds the form. The outer grid has the header in row 0, options in row 1, the busy label in
	// row 2 and buttons in row 3.
	optionsGroup = new ButtonGroup();
	jLabel1 = new JLabel();
	jPanel1 = new JPanel();
	optionsPanel = new JPanel();
	pointsLabel = new JLabel();
	jPanel3 = new JPanel();
	costPane = new JLabel();
	jLabel3 = new JLabel();
	jPanel4 = new JPanel();
	buyOption = new JRadioButton();
	monthOption = new JRadioButton();
	dayOption = new JRadioButton();
	buttonsPanel = new JPanel();
	browseButton = new JButton();
	pointsButton = new JButton();
	buyButton = new JButton();
	jPanel2 = new JPanel();
	thumbIcon = new JLabel();
	blurbText = new JTextArea();
	label = new JLabel();
	busyLabel = new JLabel();
	jLabel1.setText("jLabel1");
	setLayout(new GridBagLayout());
	pointsLabel.setHorizontalAlignment(SwingConstants.CENTER);
	pointsLabel.setText("You have xxxx MSP");
	jPanel3.setLayout(new GridBagLayout());
	// The price is shown bold and 5 points larger than the default font.
	costPane.setFont(costPane.getFont().deriveFont(
		costPane.getFont().getStyle() | java.awt.Font.BOLD, costPane.getFont().getSize() + 5));
	costPane.setText("X00");
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.gridheight = 2;
	gridBagConstraints.anchor = GridBagConstraints.SOUTH;
	gridBagConstraints.weightx = 1.0;
	jPanel3.add(costPane, gridBagConstraints);
	jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getSize() + 2f));
	jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
	jLabel3.setText("MSP");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 3;
	jPanel3.add(jLabel3, gridBagConstraints);
	jPanel4.setLayout(new GridBagLayout());
	optionsGroup.add(buyOption);
	buyOption.setText("Buy forever");
	// All three radio buttons share optionsGroup, and each one routes to updateCost, so the shown
	// cost follows every selection change.
	buyOption.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		updateCost(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 3;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	jPanel4.add(buyOption, gridBagConstraints);
	optionsGroup.add(monthOption);
	monthOption.setText("Use for a month");
	monthOption.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		updateCost(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.weightx = 1.0;
	jPanel4.add(monthOption, gridBagConstraints);
	optionsGroup.add(dayOption);
	dayOption.setText("Try for a day");
	dayOption.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		updateCost(evt);
	    }
	});
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	jPanel4.add(dayOption, gridBagConstraints);
	// Puts the radio column and the price box side by side, centred by flexible 47-pixel container
	// gaps, with the balance label below spanning the full width.
	final GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
	optionsPanel.setLayout(optionsPanelLayout);
	optionsPanelLayout.setHorizontalGroup(optionsPanelLayout
		.createParallelGroup(GroupLayout.LEADING)
		.add(GroupLayout.TRAILING,
			optionsPanelLayout
				.createSequentialGroup()
				.addContainerGap(47, Short.MAX_VALUE)
				.add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
					GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel3, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
				.addContainerGap(47, Short.MAX_VALUE))
		.add(pointsLabel, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE));
	optionsPanelLayout.setVerticalGroup(optionsPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
		optionsPanelLayout
			.createSequentialGroup()
			.add(optionsPanelLayout
				.createParallelGroup(GroupLayout.TRAILING)
				.add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
					GroupLayout.PREFERRED_SIZE)
				.add(GroupLayout.LEADING, jPanel3, GroupLayout.PREFERRED_SIZE, 69,
					GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED)
			.add(pointsLabel)));
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.insets = new Insets(8, 8, 8, 8);
	add(optionsPanel, gridBagConstraints);
	buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
	browseButton.setText("Find Out More");
	browseButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		browseButtonActionPerformed(evt);
	    }
	});
	buttonsPanel.add(browseButton);
	pointsButton.setText("Top Up Points");
	pointsButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		pointsButtonActionPerformed(evt);
	    }
	});
	buttonsPanel.add(pointsButton);
	buyButton.setText("Get It Now!");
	buyButton.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		buyButtonActionPerformed(evt);
	    }
	});
	buttonsPanel.add(buyButton);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 3;
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.insets = new Insets(8, 8, 16, 8);
	add(buttonsPanel, gridBagConstraints);
	// The header, with its thumbnail, name and blurb, sits inside a 2-pixel white line border.
	jPanel2.setBorder(BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255), 2));
	jPanel2.setLayout(new GridBagLayout());
	thumbIcon.setVerticalAlignment(SwingConstants.TOP);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridheight = 2;
	gridBagConstraints.insets = new Insets(4, 8, 4, 0);
	jPanel2.add(thumbIcon, gridBagConstraints);
	blurbText.setColumns(20);
	blurbText.setEditable(false);
	blurbText.setLineWrap(true);
	blurbText.setWrapStyleWord(true);
	blurbText.setOpaque(false);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	gridBagConstraints.insets = new Insets(4, 8, 0, 8);
	jPanel2.add(blurbText, gridBagConstraints);
	// The add-on name is bold and 5 points larger, like the price.
	label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | java.awt.Font.BOLD,
		label.getFont().getSize() + 5));
	label.setForeground(java.awt.Color.decode("0xFF6D22"));
	label.setText("AddOn Name");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets = new Insets(4, 8, 0, 0);
	jPanel2.add(label, gridBagConstraints);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	add(jPanel2, gridBagConstraints);
	busyLabel.setText("Contacting server");
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	add(busyLabel, gridBagConstraints);
    }// </editor-fold>

    /**
     * Runs on the event thread when the user confirms the selected option. Success or failure, it
     * ends by disposing the window that holds this panel.
     */
    private void buyButtonActionPerformed(java.awt.event.ActionEvent evt) {
	User user = Platform.getUser();
	try {
	    // Maps the selection to the licence type passed to the service: month gives 2, day gives
	    // 1, and anything else gives 0.
	    int type = monthOption.isSelected() ? 2 : dayOption.isSelected() ? 1 : 0;
	    // If this call throws, none of the follow-up steps run and control goes straight to the
	    // catch block.
	    UserServiceFactory.getInstance().getService().buyLicence(user, addOn.productID, type);
	    // The add-on is enabled and the launcher's licences are refreshed before the add-on
	    // panel's buy button is disabled.
	    addOn.setEnabled(true);
	    launcher.refreshLicenses();
	    addOnPanel.setBuyButtonEnabled(false);
	    // An add-on that is not yet installed gets a downloading notice; an installed one gets a
	    // ready-to-use notice.
	    if (addOn.getStatus() != AddOn.Status.INSTALLED) {
		JOptionPane.showMessageDialog(null, "Downloading...", "Got " + addOn.getFriendlyName(),
			JOptionPane.INFORMATION_MESSAGE);
	    } else {
		JOptionPane.showMessageDialog(null, "You can now use " + addOn.getFriendlyName(), "Got "
			+ addOn.getFriendlyName(), JOptionPane.INFORMATION_MESSAGE);
	    }
	} catch (Exception ex) {
	    // On failure the server's message is shown, then the points page opens in the browser.
	    JOptionPane.showMessageDialog(null, ex.getMessage(), "Failed to buy content pack!",
		    JOptionPane.ERROR_MESSAGE);
	    String url = "http://shop.example/PointsServlet";
	    SystemSpecifics.launchWebBrowserTagged(url);
	}
	// Closes the dialog after either outcome, so the user must reopen it to try again.
	Window window = SwingUtilities.getWindowAncestor(this);
	window.dispose();
    }

    /**
     * Opens the add-on's own home page when one is set, and otherwise the store page.
     */
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
	String url = "http://shop.example/StorePageServlet";
	if (addOn.getHomeUrl() != null) {
	    url = addOn.getHomeUrl();
	}
	SystemSpecifics.launchWebBrowserTagged(url);
    }

    /**
     * Adapter that lets the radio-button listeners call the no-argument updateCost.
     */
    private void updateCost(java.awt.event.ActionEvent evt) {
	updateCost();
    }

    /**
     * Opens the points top-up page in the browser. This button is shown whenever the selected cost
     * exceeds the balance.
     */
    private void pointsButtonActionPerformed(java.awt.event.ActionEvent evt) {
	String url = "http://shop.example/PointsServlet";
	SystemSpecifics.launchWebBrowserTagged(url);
    }
}
