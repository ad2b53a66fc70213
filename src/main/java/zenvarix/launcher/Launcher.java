/*
 * Runs a desktop launcher window that checks the graphics hardware, signs the user in, and then
 * downloads, installs and patches content packs before handing over to the main program or the mod
 * workshop. Construction starts the hardware check, and its receive callback runs init, which
 * builds the UI, queues the CORE and BASE installs and starts the background work. Most work goes
 * through one single-threaded executor, so login checks, licence fetches, installs, patches and
 * readiness checks run one at a time in the order they are submitted. Install progress is stored
 * in the shared static statuses table and written to boot/status.properties after each change, so
 * an interrupted download resumes or restarts on the next launch. A scheduler rotates teaser and
 * message pages in the HTML info pane unless release notes have locked it.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.hardware.GraphicsInfo;
import zenvarix.hardware.Registry;
import zenvarix.patcher.PatchInfo;
import zenvarix.patcher.PatchStatus;
import zenvarix.patcher.PatchTask;
import zenvarix.patcher.PatchUtil;
import zenvarix.util.FileUtil;
import zenvarix.util.SystemSpecifics;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.Licence;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

/**
 * Main launcher frame, which also acts as the callback for the hardware gather; init only runs
 * once receive has stored the GraphicsInfo, because init reads its verdictClass.
 */
public class Launcher extends JFrame implements GraphicsInfo.Receiver
{
    
    /**
     * Cleared by main when the first argument is -noInstall; every download, install, patch or
     * startup move checks it and offers restartAsAdmin instead.
     */
    public static boolean canInstall = true;
    
    /**
     * A single worker thread, so tasks submitted here never overlap: a CheckReadyTask submitted
     * after an InstallTask sees the status that install saved.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the message-of-the-day page once and the rotating teaser slides, both on one thread
     * separate from the install executor.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Patches found by checkForUpdates and later applied by update(); it stays null until an
     * update check has run.
     */
    Vector<PatchInfo> updates;

    GraphicsInfo graphicsInfo;
    
    XHTMLPanel infoPane;

    static File installDir;

    /**
     * The content pane is pinned to this size by setting minimum, preferred and maximum together
     * before each pack().
     */
    Dimension EXPECTED_SIZE = new Dimension(600, 620);
    Dimension BANNER_SIZE = new Dimension(600, 107);
    /**
     * Painted at its native 600x107 size by the banner panel; it stays null if loading fails.
     */
    BufferedImage bannerImage;
    
    /**
     * Read once at construction; centre() uses this value, while showWindow queries the toolkit
     * again.
     */
    Dimension screenSize;
    
    /**
     * Created on the first click of the add-ons button and reused afterwards, with its content
     * replaced on each open.
     */
    private JDialog addOnDialog;

    public Launcher()
    {
        try {
            // Paths here are relative to the working directory, which main sets to the install
            // directory.
            bannerImage = ImageIO.read(new File("boot/Data/UI/MS_LOGO_New_600w.png"));
        } catch (IOException X) {
            Platform.log.printf("Failed to load banner image!\n");
            X.printStackTrace(Platform.log);
        }

        // Synchronized because these lists are changed by executor tasks and read by the UI and
        // the login thread.
        installsQueued = Collections.synchronizedList(new ArrayList<String>());
        installsCompleted = Collections.synchronizedList(new ArrayList<String>());
        numDownloads = 0;
        started = false;
        infoPaneLocked = false;
        // Holds slide file names queued by queueSlides; TeaserTask takes one per tick before
        // falling back to random teasers.
        slideQueue = new ConcurrentLinkedQueue<String>();
        ToolTipManager.sharedInstance().setInitialDelay(100);
        ToolTipManager.sharedInstance().setReshowDelay(100);
        
        screenSize=Toolkit.getDefaultToolkit().getScreenSize();

        setTitle("Moviestorm - checking hardware");
        // The window is sized and centred before the hardware gather so there is a correctly
        // placed frame while it runs.
        getContentPane().setSize(EXPECTED_SIZE);
        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);

        // The gather reports back through receive(this), which rebuilds the content pane and calls
        // init.
        GraphicsInfo.gather(this, this);
        
        // The size constraints are applied again after the gather, and the frame is packed and
        // centred again.
        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);

        try {
            setIconImage(ImageIO.read(new File("boot/Data/UI/Moviestorm.png")));
        } catch (IOException ex) {
            ex.printStackTrace(Platform.log);
        }

    }
    
    /**
     * Builds the UI and starts the background workflow; it runs from receive, after graphicsInfo
     * has been set.
     */
    public void init()
    {
        // Look-and-feel defaults must be set before initComponents creates the buttons, or those
        // buttons keep the previous defaults.
        initLAF();
        initComponents();
        
        // Keep the text colour of disabled buttons in step with their state
        disabledButtonBugFixer.attach(startModshopButton);
        disabledButtonBugFixer.attach(startButton);
        
        // Initially hide the DoSomething buttons
        addOnsButton.setVisible(false);
        updateButton.setVisible(false);
        progressBar.setVisible(false);
        startModshopButton.setVisible(false);
        
        // Set up an infoPane for displaying HTML cruft
        infoPane = new XHTMLPanel() {
            @Override
            public void paintComponent(Graphics g)
            {
                try {
                    super.paintComponent(g);
                } catch (Throwable X) {
                    // Ignore
                }
            }
        };
        infoPane.setBackground(Color.BLACK);
        infoScroller.getViewport().setView(infoPane);
        infoScroller.getVerticalScrollBar().setUnitIncrement(20);
        // Clicked links in the info pane open in the system web browser rather than inside the
        // pane.
        infoPane.addMouseTrackingListener(new HelpPanelMouseListener());

        if (SystemSpecifics.IS_MAC)
        {
            loginButton.setOpaque(false);
        }
        
        bannerPanel.setSize(BANNER_SIZE);
        bannerPanel.setMinimumSize(BANNER_SIZE);
        bannerPanel.setPreferredSize(BANNER_SIZE);
        bannerPanel.setMaximumSize(BANNER_SIZE);
        
        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);
        
        // Create home directory if it doesn't exist yet
        Platform.getHomeDir().mkdirs();

        // This value is read but not used anywhere later in this method.
        boolean quickStart=properties.getProperty("quickStart","no").equalsIgnoreCase("yes");

        // A missing CORE status counts as a first run: the hardware report and starter-pack
        // chooser are shown, and the welcome page replaces the message of the day.
        boolean firstTime = (getStatus("CORE")!=Status.INSTALLED);
        
        // Only this folder is created, not its parents; it is relative to the working directory.
        DOWNLOAD_FOLDER.mkdir();

        // Always queue up CORE + BASE for download
        queueDownload("CORE");
        // queueDownload returns early for an add-on that is already INSTALLED, so on later runs
        // these two calls submit nothing.
        queueDownload("BASE");
        
        // On first run the hardware report opens only when the verdict is not "pass".
        if (firstTime && !graphicsInfo.verdictClass.equals("pass"))
        {
            showHardwareReport();
        }
        if (firstTime)
        {
            showStarterPacks();
        }
        scheduler.schedule(new MOTDTask(firstTime), 0, TimeUnit.SECONDS);
        // Teaser slides start 30 seconds in on a first run and 60 seconds otherwise, then change
        // every 10 seconds.
        scheduler.scheduleAtFixedRate(new TeaserTask(), firstTime?30:60, 10, TimeUnit.SECONDS);

        // Send hardware report in the background
        new Thread(new ReportHardwareTask()).start();

        // Login handling runs on its own thread, because the login dialog is modal and would
        // otherwise block init.
        new Thread(new Runnable() {
            @Override
			public void run()
            {
                noteLogin();

				// Automatically open login window
                if (Platform.getUser() == null)
                {
                    // Passing null is acceptable because the handler never reads the event.
                    loginButtonActionPerformed(null);
                }

                // This runs after the modal login dialog closes, so required add-ons are queued
                // only after a login attempt.
                checkCoreInstalled();
            }
        }).start();
    }
    
    /**
     * Installs fonts, the custom button UI class name and button colours into UIManager;
     * components created later read these defaults.
     */
    void initLAF()
    {
        // Setup default LAF adjustments
        Font defaultFont = new Font("Helvetica", Font.PLAIN, 12);
        UIManager.put("Label.font", defaultFont);
        UIManager.put("Button.font", defaultFont);
        UIManager.put("TextArea.font", defaultFont);
        UIManager.put("TextField.font", defaultFont);
        
        // Use the custom button UI
        UIManager.put("ButtonUI", "zenvarix.ui.MScopeButtonUI");
        UIManager.put("Button.opaque", false);
        Insets buttonInsets=new Insets(4,4,4,4);
        // Only the string key "f_button" is stored here; how it is interpreted is left to the
        // button UI.
        UIManager.put("Button.border", "f_button");
        UIManager.put("Button.insets", buttonInsets);
        UIManager.put("Button.foreground", Color.WHITE);
    }

    /**
     * Sends link clicks from an HTML panel to the system browser and logs any failure instead of
     * raising it.
     */
    private class HelpPanelMouseListener extends LinkListener
    {
        @Override
		public void linkClicked(BasicPanel panel, String url)
        {
            try {
               SystemSpecifics.launchWebBrowser(url);
            } catch (Exception e) {
                e.printStackTrace(Platform.log);
            }
        }
    }

    @Override
	public void receive(GraphicsInfo graphicsInfo)
    {
        try {
            this.graphicsInfo = graphicsInfo;
            graphicsInfo.verdict();
            getContentPane().removeAll();
            init();
            centre(this);
            System.out.printf("Size: %d x %d\n", getWidth(), getHeight());
            System.out.printf("Banner Size: %d x %d\n", bannerPanel.getWidth(), bannerPanel.getHeight());
            // The icon file is picked by the verdict class; for example, "pass" loads
            // hwstatus_pass.png.
            hardwareButton.setIcon(new ImageIcon("boot/Data/UI/hwstatus_"+graphicsInfo.verdictClass+".png"));
        } catch (Exception X) {
            X.printStackTrace();
        }
    }

    /**
     * Updates the banner for the current user and then starts licence and readiness checks; it is
     * called at startup, after a login or logout, and when the licence check finds the
     * subscription has changed.
     */
    private void noteLogin()
    {
        User user=Platform.getUser();

        if (user!=null)
        {
            signedOnLabel.setText("Logged in as "+user.getName());
            // A logged-in user without a subscription is logged out here and treated as anonymous
            // for the rest of the method, so no licences are fetched.
            if(user.isSubscriber())
            {
                subsLabel.setIcon(new ImageIcon("boot/Data/UI/subscriber.png"));
            }
            else
            {
                subsLabel.setIcon(new ImageIcon("boot/Data/UI/nonsubscriber.png"));
                subsLabel.setToolTipText("If you have subscribed recently, please log in again to get the status update.");
                signedOnLabel.setText("You have no active membership! Please renew.");
                Platform.logout();
                user=null;
            }
        }
        else
        {
            signedOnLabel.setText("Please log in - you must be registered to use Moviestorm");
            signedOnLabel.setIcon(null);
        }
        loginButton.setText(user!=null ? "Log out" : "Log in");

        if (user!=null)
        {
            // Licences are fetched before the readiness check is queued; because the executor runs
            // tasks in order, CheckReadyTask sees the add-on list that FetchLicensesTask and
            // checkAddOns leave behind.
            executor.submit(new FetchLicensesTask());
        }
        
        executor.submit(new CheckReadyTask());

        invalidate();
    }

    /**
     * Re-runs the licence fetch and readiness check without changing any labels; the licence fetch
     * only happens when a user is logged in.
     */
    public void refreshLicenses()
    {
        User user=Platform.getUser();
        if (user!=null)
        {
            executor.submit(new FetchLicensesTask());
        }
        executor.submit(new CheckReadyTask());
    }

    /**
     * Queues CORE if it is neither installed nor already queued, then queues every required
     * add-on; queueDownload skips any that are queued, completed or installed.
     */
    private void checkCoreInstalled()
    {
        if (getStatus("CORE")!=Status.INSTALLED && !installsQueued.contains("CORE"))
        {
            executor.submit(new InstallTask("CORE", "Moviestorm CORE", "Moviestorm-core.jar", DOWNLOAD_ROOT, "."));
        }
        for (String addOn : getRequiredAddOns())
        {
            queueDownload(addOn);
        }
    }

    /**
     * Runs at the end of FetchLicensesTask and decides which add-ons to queue; it does nothing
     * when nobody is logged in.
     */
    private void checkAddOns()
    {
        // Both flags default to "yes", so only an explicit other value in the boot properties
        // turns them off.
        boolean autodownload=properties.getProperty("autodownload", "yes").equalsIgnoreCase("yes");
        boolean autoresume=properties.getProperty("autoresume", "yes").equalsIgnoreCase("yes");
        // excludedAddOns comes from the boot properties and only blocks automatic download of
        // licensed packs; downloaded or resumed packs are still queued.
        Set<String> excludedAddOns=new HashSet<String>(Arrays.asList(getExcludedAddOns()));
        User user=Platform.getUser();

        if (user!=null)
        {
            try {
                AddOn.scanAddOns();

                 // Display popup warnings if licenses expired
                LicenseRenewalForm.showIfAnyExpired(this);

                // Check for licensed base data packs
                boolean shouldGetBase = false;
                // A single licensed add-on that is not a starter pack is enough to make BASE
                // required.
                for (AddOn addOn : AddOn.getAddOns())
                {
                    if (addOn.getStatus()==AddOn.Status.LICENCED &&
                        !StarterPack.isStarterAddOn(addOn.productID))
                    {
                        shouldGetBase = true;
                    }
                }

                // Require BASE only if a licensed add-on is not a starter pack
                if (autodownload && shouldGetBase)
                {
                    // BASE is added to the persisted requiredAddOns list so that later
                    // CheckReadyTask runs treat it as mandatory.
                    addRequiredAddOns("BASE");
                    queueDownload("BASE");
                }

                // Check each add-on
                for (AddOn addOn : AddOn.getAddOns())
                {
                    if (getStatus(addOn.productID)==Status.DOWNLOADED)
                    {
                        // This add-on is known to be DOWNLOADED but not INSTALLED
                        // so we queue it up for installation immediately.
                        queueDownload(addOn.productID);
                        continue;
                    }

                    if (autodownload && addOn.getStatus()==AddOn.Status.LICENCED && !excludedAddOns.contains(addOn.productID))
                    {
                        // If the addon is licenced and autodownloading then we
                        // supplement Installed CORE+BASE with new AddOns as needed
                        queueDownload(addOn.productID);
                        continue;
                    }

                    if (autoresume && !installsCompleted.contains(addOn.productID) && getStatus(addOn.productID)==Status.DOWNLOADING)
                    {
                        // Add-On remains in DOWNLOADING state: assume it is incomplete installation and queue.
                        queueDownload(addOn.productID);
                        continue;
                    }
                }
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
                // An exception thrown during the scan is also passed to a helper that looks for
                // timestamp-related errors.
                Util.checkForTimestampErrors(X);
            }

            // Enable the AddOns button if the user is logged in
            addOnsButton.setEnabled(true);
            // This line is reached even when the scan fails, as long as a user is logged in.
            addOnsButton.setVisible(true);

        }
    }

    /**
     * Fetches the patches that apply for the current user and shows their release notes; the
     * "update" property chooses between disabled ("no"), automatic ("auto") and manual (anything
     * else).
     */
    private void checkForUpdates()
    {
        if (properties.getProperty("update", "yes").equalsIgnoreCase("no"))
        {
            return; // Updates disabled...
        }

        User lastUser=Platform.getUser();
        String lastUsername=lastUser!=null ? lastUser.getName() : null;
        try {
            updates = PatchUtil.getApplicablePatches(PatchInfo.getAvailablePatches(lastUsername));
            if (updates.size()>0)
            {
                // Locking the info pane stops MOTDTask and TeaserTask from replacing the release
                // notes.
                infoPaneLocked=true;
                StringBuilder releaseNotesText = new StringBuilder();
                releaseNotesText.append("<html><head><title>Release Notes</title><link rel='stylesheet' type='text/css' href='boot/slideshow/stylesheets/loading.css'/></head>");
                releaseNotesText.append("<body id='update_report'><h3>New updates are available!<br /><small>Press the <strong>Update</strong> button to update for free.</small></h3>");
                for (PatchInfo update : updates)
                {
                    try {
                        releaseNotesText.append(update.getReleaseNotes()+"<hr/>");
                    } catch (Throwable X) {
                        Platform.log.print(String.format("Release notes missing for update %s-%d: %s\n",
                                update.component, update.revision, X.getMessage()));
                        X.printStackTrace(Platform.log);
                        releaseNotesText.append(String.format("<h1>Update %s-%d: </h1><h2>No release notes</h2>\n",
                                update.component, update.revision));
                    }
                }
                releaseNotesText.append("</body></html>");
                try {
                    infoPane.setDocument(new StringBufferInputStream(releaseNotesText.toString()), null);
                } catch (Exception X) {
                    X.printStackTrace(Platform.log);
                }
                // setDocument can leave the pane scrolled down, so the scroll to the top is queued
                // on the event thread.
                scrollInfoPaneToTop();

                if (properties.getProperty("update", "yes").equalsIgnoreCase("auto"))
                {
                    // Automatically update...
                    update();
                }
                else {
                    updateButton.setVisible(true);
                    updateButton.setEnabled(true);
                }
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
            Util.checkForTimestampErrors(X);
        }
    }

    /**
     * Applies the patches in updates: it disables the start buttons, builds downloads for the
     * missing patch files, and submits one PatchTask followed by a readiness check.
     */
    private void update()
    {
        if (canInstall)
        {
            updateButton.setEnabled(false);
            startButton.setEnabled(false);
            startButton.setToolTipText("Updating...");
            startModshopButton.setEnabled(false);

            Vector<Download> patchDownloads = new Vector<Download>();
            for(PatchInfo patchInfo : updates)
            {
                String title = "Update "+patchInfo.component+" "+patchInfo.revision;
                File patchFile = new File(DOWNLOAD_FOLDER, patchInfo.getPatchFilename());
                // A patch file already on disk with exactly the expected length is counted as
                // downloaded; a file with any other length is downloaded again.
                if (patchFile.exists() && patchFile.length()==patchInfo.length)
                {
                    continue;
                }
                try {
                    Download download = new Download(title, DOWNLOAD_FOLDER, patchInfo.getPatchURL(), true);
                    // checkIncomplete is called before the download is handed to PatchTask.
                    download.checkIncomplete();
                    download.addObserver(new DownloadObserver());
                    patchDownloads.add(download);
                } catch (IOException x) {
                    x.printStackTrace(Platform.log);
                }
            }
            // ok() hides the update button and re-enables Start once the patch task reports
            // success.
            executor.submit(new PatchTask(updates, patchDownloads, progressBar, statusLabel) {
                @Override
				public void ok()
                {
                    updateButton.setVisible(false);
                    startButton.setEnabled(true);
                    startButton.setToolTipText(null);
                }
            });
            // Update the DoSomething buttons
            executor.submit(new CheckReadyTask());
        }
        else
        {
            // Without install rights nothing is patched; the user is only offered a restart.
            restartAsAdmin();
        }
    }
    private void scrollInfoPaneToTop()
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
			public void run()
            {
                infoPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1)); // scroll to top
            }
        });
    }
    
    /**
     * Centres a window on the screen size read at construction; for example, a 600-pixel-wide
     * window on a 1920-pixel screen gets x = (1920-600)/2 = 660.
     */
    private void centre(Window window)
    {
        window.setLocation((screenSize.width-window.getWidth())/2, (screenSize.height-window.getHeight())/2);
    }

    /**
     * Builds an XHTML page from the graphics verdict, the system registry report and the graphics
     * report, linking the loading stylesheet by a relative path.
     */
    private String createHardwareReport()
    {
        StringBuffer report = new StringBuffer();
        report.append("<html><head><title>Moviestorm Hardware Report</title><link rel='stylesheet' type='text/css' href='boot/slideshow/stylesheets/loading.css'/></head>");
        report.append("<body id='hardware_report'>");
        
        // Graphics + system info
        report.append(graphicsInfo.verdict());
        report.append(Registry.getSystemInfo().report());
        report.append(graphicsInfo.report());
        report.append("</body></html>");
        return report.toString();
    }

    /**
     * Renders the hardware report in reportFrame through a fresh panel that shadows the infoPane
     * field, so the main info pane is left unchanged.
     */
    void showHardwareReport()
    {
        XHTMLPanel infoPane = new XHTMLPanel();
        reportScroller.getViewport().setView(infoPane);
        reportScroller.getVerticalScrollBar().setUnitIncrement(20);
        infoPane.addMouseTrackingListener(new HelpPanelMouseListener());
        String report = createHardwareReport();
        System.out.println(report);
        try {
            // The report is written to a file in the home directory and loaded back from it, using
            // the install directory as the base URI so that the relative stylesheet link resolves.
            File file = Platform.getHomeFile("hardware-report.html");
            FileWriter writer = new FileWriter(file);
            writer.write(report);
            writer.close();
            infoPane.setDocument(new FileInputStream(file), new File(".").toURI().toString());
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
        showWindow(reportFrame);
    }

    void showStarterPacks()
    {
        JDialog dialog=new JDialog(this, "Choose a pack to get started");
        dialog.setContentPane(new StarterPackChooser(this));
        showWindow(dialog);
    }

    /**
     * Asks the user whether to restart with admin rights; Yes ends the process with exit code 0,
     * and No returns so the caller carries on.
     */
    private static void restartAsAdmin()
    {
        if (JOptionPane.showConfirmDialog(null, "Moviestorm needs Admin privileges to download and install.\nClick Yes to shut down Moviestorm and\nthen start Moviestorm instead of Moviestorm for non-admin users.", "Restart Moviestorm as Admin?", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
        {
            try {
                System.exit(0);
            } catch (Exception X) {
                JOptionPane.showMessageDialog(null, X, "Failed to start Moviestorm as Admin", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Shows a window at 500x500, offset 200 pixels right and 200 up from the launcher, clamped to
     * the screen; for example, a frame at (660,100) gives y = -100, which is clamped to 0.
     */
    void showWindow(Window window)
    {
        Rectangle bounds = new Rectangle(getBounds());
        bounds.height=500; bounds.width=500;
        bounds.x+=200; bounds.y-=200;

        bounds.x = Math.max(0, Math.min(Toolkit.getDefaultToolkit().getScreenSize().width - bounds.width, bounds.x));
        bounds.y = Math.max(0, Math.min(Toolkit.getDefaultToolkit().getScreenSize().height - bounds.height, bounds.y));
        window.setBounds(bounds);
        window.setVisible(true);
    }
    
    // NetBeans-managed GUI code. Be careful!
    
    private void initComponents()//GEN-BEGIN:initComponents
{
  jPanel1 = new JPanel();
  reportFrame = new JFrame();
  reportScroller = new JScrollPane();
  infoScroller = new JScrollPane();
  // The banner draws only the image, without calling the superclass, so no background is painted
  // beneath it.
  bannerPanel = new JPanel()
  {
    @Override
    public void paintComponent(Graphics g)
    {
      // Copies the 600x107 source region one to one; a null bannerImage is allowed by drawImage
      // and draws nothing.
      g.drawImage(bannerImage, 0, 0, BANNER_SIZE.width, BANNER_SIZE.height, 0, 0, BANNER_SIZE.width, BANNER_SIZE.height, null);
    }
  };
  loginButton = new JButton();
  signedOnLabel = new JLabel();
  subsLabel = new JLabel();
  jPanel2 = new JPanel();
  startButton = new JButton();
  updateButton = new JButton();
  hardwareButton = new JButton();
  statusLabel = new JLabel();
  addOnsButton = new JButton();
  startModshopButton = new JButton();
  progressBar = new JProgressBar();

  GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
  jPanel1.setLayout(jPanel1Layout);
  jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(0, 100, Short.MAX_VALUE));
  jPanel1Layout.setVerticalGroup(
                  jPanel1Layout.createParallelGroup(GroupLayout.LEADING).add(0, 100, Short.MAX_VALUE));

  reportFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  reportFrame.setTitle("Hardware Report");

  reportScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  reportScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

  GroupLayout reportFrameLayout = new GroupLayout(reportFrame.getContentPane());
  reportFrame.getContentPane().setLayout(reportFrameLayout);
  reportFrameLayout.setHorizontalGroup(
                         reportFrameLayout.createParallelGroup(GroupLayout.LEADING).add(reportScroller, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
  reportFrameLayout.setVerticalGroup(
                       reportFrameLayout.createParallelGroup(GroupLayout.LEADING).add(reportScroller, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));

  // Closing the launcher exits the JVM, while the report frame is only disposed.
  setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
  setTitle("Moviestorm");
  setBackground(new Color(0, 0, 0));
  infoScroller.setBackground(new Color(0, 0, 0));
  infoScroller.setBorder(null);
  infoScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  infoScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
  infoScroller.setOpaque(false);
  infoScroller.setPreferredSize(new Dimension(600, 467));

  bannerPanel.setPreferredSize(new Dimension(600, 107));

  loginButton.setText("Log in");
  loginButton.addActionListener(new ActionListener() {
                  @Override
                    public void actionPerformed(ActionEvent evt) {
                    loginButtonActionPerformed(evt);
                  }
                });

  signedOnLabel.setFont(signedOnLabel.getFont().deriveFont(signedOnLabel.getFont().getStyle() | Font.BOLD));
  signedOnLabel.setForeground(new Color(255, 255, 255));
  signedOnLabel.setText("Please sign in - you must be registered to use Moviestorm");

  GroupLayout bannerPanelLayout = new GroupLayout(bannerPanel);
  bannerPanel.setLayout(bannerPanelLayout);
  bannerPanelLayout.setHorizontalGroup(
                      bannerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(bannerPanelLayout.createSequentialGroup().add(32, 32, 32).add(loginButton).addPreferredGap(LayoutStyle.RELATED).add(signedOnLabel).addPreferredGap(LayoutStyle.RELATED, 91, Short.MAX_VALUE).add(subsLabel).add(30, 30, 30)));
  bannerPanelLayout.setVerticalGroup(
                    bannerPanelLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, bannerPanelLayout.createSequentialGroup().addContainerGap(78, Short.MAX_VALUE).add(bannerPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(signedOnLabel).add(subsLabel).add(loginButton))));

  jPanel2.setBackground(new Color(0, 0, 0));

  startButton.setFont(startButton.getFont().deriveFont(startButton.getFont().getSize() + 5f));
  startButton.setText("Start");
  // Start stays disabled until CheckReadyTask finds a logged-in user and every required pack
  // installed.
  startButton.setToolTipText("Getting ready...");
  startButton.setEnabled(false);
  startButton.addActionListener(new ActionListener() {
                  @Override
                    public void actionPerformed(ActionEvent evt) {
                    startButtonActionPerformed(evt);
                  }
                });

  updateButton.setText("Update");
  updateButton.addActionListener(new ActionListener() {
                   @Override
                     public void actionPerformed(ActionEvent evt) {
                     updateButtonActionPerformed(evt);
                   }
                 });

  hardwareButton.setText("<html><p align='center'>Hardware<br>Report");
  hardwareButton.addActionListener(new ActionListener() {
                     @Override
                       public void actionPerformed(ActionEvent evt) {
                       hardwareButtonActionPerformed(evt);
                     }
                   });

  statusLabel.setFont(new Font("Arial", 0, 10));
  statusLabel.setForeground(new Color(255, 255, 255));
  statusLabel.setText(" ");
  statusLabel.setFocusable(false);

  addOnsButton.setText("<html><p align=center>Get More<br>Content</p>");
  addOnsButton.addActionListener(new ActionListener() {
                   @Override
                     public void actionPerformed(ActionEvent evt) {
                     addOnsButtonActionPerformed(evt);
                   }
                 });

  startModshopButton.setText("<html><p align=center>Modder's<br>Workshop</p>");
  startModshopButton.setEnabled(false);
  startModshopButton.addActionListener(new ActionListener() {
                         @Override
                           public void actionPerformed(ActionEvent evt) {
                           startModshopButtonActionPerformed(evt);
                         }
                       });

  progressBar.setString("");
  progressBar.setStringPainted(true);

  GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
  jPanel2.setLayout(jPanel2Layout);
  jPanel2Layout.setHorizontalGroup(
                    jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().addContainerGap().add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().add(hardwareButton).addPreferredGap(LayoutStyle.RELATED).add(addOnsButton).addPreferredGap(LayoutStyle.RELATED).add(updateButton).addPreferredGap(LayoutStyle.RELATED).add(startModshopButton)).add(progressBar, GroupLayout.PREFERRED_SIZE, 456, GroupLayout.PREFERRED_SIZE).add(statusLabel, GroupLayout.PREFERRED_SIZE, 446, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED, 59, Short.MAX_VALUE).add(startButton, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)));
  // The four action buttons are linked to share the same width here and the same height below.
  jPanel2Layout.linkSize(new Component[] {addOnsButton, hardwareButton, startModshopButton, updateButton}, GroupLayout.HORIZONTAL);

  jPanel2Layout.setVerticalGroup(
                  jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(jPanel2Layout.createSequentialGroup().add(0, 0, 0).add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING).add(hardwareButton).add(addOnsButton).add(updateButton).add(startModshopButton)).add(0, 0, 0).add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(0, 0, 0).add(statusLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE).add(0, 0, 0)).add(startButton, GroupLayout.DEFAULT_SIZE, 81, Short.MAX_VALUE)
                 );
  jPanel2Layout.linkSize(new Component[] {addOnsButton, hardwareButton, startModshopButton, updateButton}, GroupLayout.VERTICAL);

  GroupLayout layout = new GroupLayout(getContentPane());
  getContentPane().setLayout(layout);
  layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(bannerPanel, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE).add(infoScroller, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE).add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
               );
  layout.setVerticalGroup(
              layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(bannerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(0, 0, 0).add(infoScroller, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE).add(0, 0, 0).add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 );

  pack();
}//GEN-END:initComponents

/**
 * Toggles login: with no user it opens a modal LoginPanel dialog, and with a user it logs out and
 * refreshes the banner.
 */
private void loginButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_loginButtonActionPerformed
{//GEN-HEADEREND:event_loginButtonActionPerformed
    if (Platform.getUser()==null)
    {
        final JDialog dialog=new JDialog(this, "Please log in to use Moviestorm", true);
        final LoginPanel login=new LoginPanel() {
            @Override
            public void login(User user)
            {
                // noteLogin runs on every login attempt, but the dialog closes only when a user is
                // returned, so a failed attempt leaves it open.
                noteLogin();
                if (user!=null)
                {
                    dialog.dispose();
                }
            }
        };
        dialog.setContentPane(login);
        dialog.pack();
        centre(dialog);
        login.focus();
        // The dialog is modal, so this call blocks until it is closed.
        dialog.setVisible(true);
    } else {
        Platform.logout();
        noteLogin();
    }
}//GEN-LAST:event_loginButtonActionPerformed

/**
 * Opens the content-pack manager built from the current add-on list, or offers the admin restart
 * when installs are not allowed.
 */
private void addOnsButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_addOnsButtonActionPerformed
{//GEN-HEADEREND:event_addOnsButtonActionPerformed
    if (canInstall)
    {
        if (addOnDialog==null)
        {
            addOnDialog=new JDialog(this, "Content Packs");
        }
        addOnDialog.setContentPane(new AddOnManager(this, AddOn.getAddOns()));
        showWindow(addOnDialog);
    } else {
        restartAsAdmin();
    }
}//GEN-LAST:event_addOnsButtonActionPerformed

private void startButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_startButtonActionPerformed
{//GEN-HEADEREND:event_startButtonActionPerformed
    // The launcher window is disposed before loading starts.
    dispose();
    Loader.loadMoviestorm();
}//GEN-LAST:event_startButtonActionPerformed

private void updateButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_updateButtonActionPerformed
{//GEN-HEADEREND:event_updateButtonActionPerformed
    update();
}//GEN-LAST:event_updateButtonActionPerformed

private void hardwareButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_hardwareButtonActionPerformed
{//GEN-HEADEREND:event_hardwareButtonActionPerformed
    showHardwareReport();
}//GEN-LAST:event_hardwareButtonActionPerformed

private void startModshopButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_startModshopButtonActionPerformed
{//GEN-HEADEREND:event_startModshopButtonActionPerformed
    dispose();
    Loader.loadModShop();
}//GEN-LAST:event_startModshopButtonActionPerformed

    /**
     * Boot settings read from the platform-specific boot properties file; properties controls
     * update, download and proxy behaviour.
     */
    public static Properties properties = new Properties();
    /**
     * Per-component status such as CORE=INSTALLED, plus the requiredAddOns list; it is written
     * back to disk on every change.
     */
    public static Properties statuses = new Properties();

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton addOnsButton;
  private JPanel bannerPanel;
  private JButton hardwareButton;
  private JScrollPane infoScroller;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JButton loginButton;
  private JProgressBar progressBar;
  private JFrame reportFrame;
  private JScrollPane reportScroller;
  private JLabel signedOnLabel;
  private JButton startButton;
  private JButton startModshopButton;
  private JLabel statusLabel;
  private JLabel subsLabel;
  private JButton updateButton;
  // End of variables declaration//GEN-END:variables

    static void loadProperties()
    {
        File bootProperties = new File(installDir, SystemSpecifics.IS_MAC?"boot/boot-mac.properties":"boot/boot-win.properties");
        File statusProperties = new File(installDir, "boot/status.properties");
        
        // A missing or unreadable boot file is logged and leaves properties empty, so every lookup
        // falls back to its default.
        try (FileInputStream in = new FileInputStream(bootProperties)) {
            properties.load(in);
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
        
        // The status file is optional; on a first run statuses stays empty and every component
        // reads as NO.
        if (statusProperties.exists()) {
            try (FileInputStream in = new FileInputStream(statusProperties)) {
                statuses.load(in);
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
            }
        }
        DOWNLOAD_ROOT = properties.getProperty("download.URL", "http://downloads.example/download/");
        ADDON_DOWNLOAD_ROOT = properties.getProperty("addons.URL", "http://downloads.example/download/addons/");
        MOTD_URL = properties.getProperty("motd.URL", "http://downloads.example/download/motd/");
    }

    /**
     * Rewrites the whole status table to boot/status.properties; a write failure is only logged.
     */
    static void saveProperties()
    {
        try {
            File statusProperties = new File(installDir, "boot/status.properties");
            FileOutputStream out = new FileOutputStream(statusProperties);
            statuses.store(out, "Launcher Status");
            out.close();
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
    }

    /**
     * Moves staged files from boot/move into the install directory, replacing any existing copies,
     * then quits so the moved files are used on the next start.
     */
    static void doStartupMoves()
    {
        // Move any temporary files into place - i.e. updates to launcher
        File finalMoveDir=new File(installDir, "boot/move");
        // The directory is listed twice, here to test for entries and below to iterate over them.
        boolean stuffToMove=finalMoveDir.isDirectory() && finalMoveDir.list().length>0;

        if (!stuffToMove)
        {
            return; // Nothing to do here...
        }

        if (!canInstall)
        {
            restartAsAdmin();
            return; // Nag the user
        }

        boolean moved=false;

        for (String name : finalMoveDir.list())
        {
            File targetFile=new File(installDir, name);
            File tempFile=new File(finalMoveDir, name);
            try {
                if (tempFile.isDirectory())
                {
                    // A staged directory is merged into the target by copying its contents and
                    // then deleting the staged copy.
                    targetFile.mkdir();
                    FileUtil.copyDirectoryContent(tempFile, targetFile, true);
                    FileUtil.deleteDir(tempFile);
                } else {
                    FileUtil.copyFile(tempFile, targetFile, true);
                    tempFile.delete();
                }
                // A single successful move is enough to trigger the restart prompt; failed moves
                // are logged and their staged files stay for the next launch.
                moved=true;
            } catch (IOException ex) {
                Platform.log.printf("Failed to move %s -> %s due to %s\n", tempFile, targetFile, ex);
            }
        }
        if (moved)
        {
            // If anything at all was moved then we ask the user to restart and exit
            JOptionPane.showMessageDialog(null, null, "Please restart Moviestorm!", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Startup order matters: the install directory is set before staged moves and property
     * loading, properties are loaded before proxies are configured, and the frame is created on
     * the event thread.
     */
    public static void main(String args[])
    {
        installDir=new File(".");

        installDir.mkdirs();
        new File(installDir, "boot").mkdirs();

        // Only the first argument is examined.
        if (args.length>0 && args[0].equals("-noInstall"))
        {
            // Note: all other parameters ignored for the moment
            canInstall=false;
        }
        
        doStartupMoves();

        try {

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace(Platform.log);
        }

        // Sets user.dir to the absolute path of the install directory.
        System.setProperty("user.dir", installDir.getAbsolutePath());

        Platform.log.printf("Moviestorm launcher starting %s %s\n", new File(".").getAbsolutePath(), new Date());

        loadProperties();
        configureProxies();

        firewalledUserLogin();
        
        EventQueue.invokeLater(new Runnable() {
            @Override
			public void run()
            {
                new Launcher().setVisible(true);
            }
        });
    }

    /**
     * Copies proxy settings into the JVM system properties only when all four host and port values
     * are present, and installs proxy credentials only when both are non-empty.
     */
    private static void configureProxies()
    {
        String httpProxyHost=properties.getProperty("http.proxyHost");
        String httpProxyPort=properties.getProperty("http.proxyPort");
        String httpsProxyHost=properties.getProperty("https.proxyHost");
        String httpsProxyPort=properties.getProperty("https.proxyPort");
        if (httpProxyHost != null && httpProxyPort != null && httpsProxyHost != null && httpsProxyPort != null)
        {
            Properties systemSettings = System.getProperties();
            systemSettings.put("http.proxyHost", httpProxyHost);
            systemSettings.put("http.proxyPort", httpProxyPort);
            systemSettings.put("https.proxyHost", httpsProxyHost);
            systemSettings.put("https.proxyPort", httpsProxyPort);
            System.setProperties(systemSettings);
            String proxyAuthUser=properties.getProperty("http.proxy.auth.user");
            String proxyAuthPassword=properties.getProperty("http.proxy.auth.password");
            if(proxyAuthUser != null && proxyAuthUser.length()>0
               && proxyAuthPassword != null && proxyAuthPassword.length()>0)
            {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                        protected PasswordAuthentication getPasswordAuthentication()
                    {
                        // The password is converted to a char array on each authentication
                        // request.
                        return new PasswordAuthentication(proxyAuthUser, proxyAuthPassword.toCharArray());
                    }
                });
            }
        }
    }

    /**
     * Seeds the home cache with the bundled boot/user.xmls the first time only; an existing cached
     * copy is never overwritten.
     */
    static void firewalledUserLogin()
    {
        File defaultUserXml = new File("boot", "user.xmls");
        File cacheDir = Platform.getHomeFile(".cache");
        File userXml = new File(cacheDir, "user.xmls");
        if (!userXml.exists() && defaultUserXml.exists()) {
            try {
                cacheDir.mkdirs();
                FileUtil.copyFile(defaultUserXml, userXml, true);
            } catch (Exception X) {
                Platform.log.printf("Failed to install user.xml due to: %s\n", X.getMessage());
                X.printStackTrace(Platform.log);
            }
        }
    }
    
    // Queue managed download + install
    enum Status { NO, DOWNLOADING, DOWNLOADED, INSTALLED, ERROR }
    
    /**
     * A missing key reads as NO; stored text that is not exactly a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    Status getStatus(String key)
    {
        return Status.valueOf(statuses.getProperty(key, Status.NO.toString()));
    }
    
    /**
     * Every status change is written to disk at once, so progress survives a crash between steps.
     */
    void saveStatus(String key, Status status)
    {
        statuses.setProperty(key, status.toString());
        saveProperties();
    }
    
    String[] getRequiredAddOns() {
        String requiredAddOns=statuses.getProperty("requiredAddOns");
        // The list is split on commas, spaces and tabs, so "CORE, BASE" gives [CORE, BASE]; with
        // no stored list only CORE is required.
        return requiredAddOns!=null ? requiredAddOns.split("[\\, \t]+") : new String[] { "CORE" };
    }
    
    /**
     * Merges the given add-ons into the stored required list without duplicates, keeping the
     * existing order; for example, CORE plus BASE is stored as "CORE, BASE".
     */
    void addRequiredAddOns(String... addons)
    {
        List<String> requiredAddOns = new ArrayList<String>();
        for (String addon : getRequiredAddOns())
        {
            if (!requiredAddOns.contains(addon))
            {
                requiredAddOns.add(addon);
            }
        }
        for(String addon : addons) {
            if (!requiredAddOns.contains(addon))
            {
                requiredAddOns.add(addon);
            }
        }
        StringBuffer property=new StringBuffer();
        for (String addOn : requiredAddOns)
        {
            property.append(addOn).append(", ");
        }
        // The last two characters are removed to drop the trailing ", ", which relies on the
        // merged list having at least one entry.
        statuses.setProperty("requiredAddOns", property.substring(0, property.length()-2));
        saveProperties();
    }

    String[] getExcludedAddOns()
    {
        String excludedAddOns=properties.getProperty("excludedAddOns");
        return excludedAddOns!=null ? excludedAddOns.split("[\\, \t]+") : new String[0];
    }

    /**
     * Keys of InstallTasks that are submitted but not finished; each InstallTask adds its key in
     * its constructor and removes it at the end of run.
     */
    List<String> installsQueued;
    /**
     * Keys whose InstallTask has finished, whether or not the install succeeded, so queueDownload
     * does not queue them again this session.
     */
    List<String> installsCompleted;
    int numDownloads;
    boolean started;
    boolean infoPaneLocked;

    /**
     * Queues an install unless the add-on is already queued, finished this session or marked
     * INSTALLED, and follows it with a readiness check.
     */
    void queueDownload(String addOn)
    {
        if (installsQueued.contains(addOn))
        {
            return;
        }
        if (installsCompleted.contains(addOn))
        {
            return;
        }
        if (getStatus(addOn)==Status.INSTALLED)
        {
            return;
        }
        // Start is disabled for as long as work is queued; the CheckReadyTask submitted after the
        // install turns it back on when all required packs are ready.
        startButton.setEnabled(false);
        startButton.setToolTipText("Downloading content...");
        startModshopButton.setEnabled(false);
        if (addOn.equals("CORE"))
        {
            // CORE and BASE are unpacked into the install directory from the main download root,
            // while other add-ons come from the add-on root and go into AddOn/<name>.
            executor.submit(new InstallTask(
                    "CORE",
                    "Moviestorm CORE",
                    "Moviestorm-core.jar",
                    DOWNLOAD_ROOT, "."));
        } else {
            if (addOn.equals("BASE"))
            {
                executor.submit(new InstallTask(
                        "BASE",
                        "Moviestorm BASE",
                        "Moviestorm-base.jar",
                        DOWNLOAD_ROOT, "."));
            } else {
                executor.submit(new InstallTask(
                        addOn,
                        addOn,
                        addOn+".addon",
                        ADDON_DOWNLOAD_ROOT, "AddOn/"+addOn));
            }
        }
        executor.submit(new CheckReadyTask());
    }

    /**
     * Builds a " (n/m)" suffix for the progress text; for example, 1 completed and 2 queued gives
     * " (2/3)", and on the last item (2 completed, 1 queued) 3 < 3 fails and the suffix is empty.
     */
    String getNofM()
    {
        int numCompleted=installsCompleted.size();
        int numInstalls=installsQueued.size()+installsCompleted.size();
        return numCompleted+1<numInstalls ? String.format(" (%d/%d)", numCompleted+1, numInstalls) : "";
    }

    /**
     * Copies a Download's state into the shared progress bar and status label each time the
     * download notifies its observers.
     */
    private class DownloadObserver implements Observer
    {

        @Override
		public void update(Observable o, Object arg) {
            Download download = (Download) o;
            progressBar.setVisible(true);
            statusLabel.setVisible(true);
            progressBar.setString(download.getProgressString()+getNofM());
            progressBar.setToolTipText(installsQueued.toString());
            switch (download.getStatus()) {
                case DOWNLOADING:
                    // Progress is truncated to an int before it is shown on the bar.
                    progressBar.setValue((int)download.getProgress());
                    statusLabel.setText(String.format("%s of %s (%s/sec)   %s",
                                                      compactBytes(download.getDownloaded()),
                                                      compactBytes(download.getSize()),
                                                      compactBytes((long) download.getDatarate()),
                                                      download.getDatarate() < 100 ? "- Stalled?" : timeRemaining(download.getTimeRemaining()))
                                       );
                    break;
                case CANCELLED:
                    statusLabel.setText(String.format("CANCELLED: %s of %s", compactBytes(download.getDownloaded()), compactBytes(download.getSize())));
                    break;
                case PAUSED:
                    statusLabel.setText(String.format("PAUSED: %s of %s", compactBytes(download.getDownloaded()), compactBytes(download.getSize())));
                    break;
                case STALLED:
                    statusLabel.setText(String.format("STALLED: %s of %s", compactBytes(download.getDownloaded()), compactBytes(download.getSize())));
                    break;
                case ERROR:
                    statusLabel.setText(String.format("FAILED: %s", download.getStatusMessage()));
                    break;
                case COMPLETE:
                    statusLabel.setText(String.format("FINISHED: %s", compactBytes(download.getSize())));
                    ok(download);
                    break;
                case VERIFIED:
                    statusLabel.setText(String.format("VERIFIED: %s", compactBytes(download.getSize())));
                    ok(download);
                    break;
            }
        }
        
        public void ok(Download download)
        {
            
        }
    }

    /**
     * Downloads and unpacks one pack, taking the steps its stored status still needs; it is built
     * on the calling thread and run on the executor.
     */
    private class InstallTask implements Runnable {

        String key;
        String title;
        String packFileName;
        File   packFile;
        File   targetDir;
        Status status;
        String url;

        InstallTask(String key, String title, String packFile, String url, String targetDir)
        {
            this.key=key;
            this.title=title;
            this.packFileName=packFile;
            // Only the file name part of the pack name is used for the local file inside
            // DOWNLOAD_FOLDER.
            this.packFile=new File(DOWNLOAD_FOLDER, new File(packFile).getName());
            this.targetDir=new File(installDir, targetDir);
            this.url=url+packFileName;
            // The status is read once here, so run() decides its work from the status at queue
            // time.
            this.status=getStatus(key);
            installsQueued.add(key);
        }

        @Override
		public void run()
        {
            if (status==Status.INSTALLED)
            {
                installsQueued.remove(key);
                return; // Do nothing - already done!
            }
            progressBar.setVisible(true);
            statusLabel.setVisible(true);
            if (canInstall)
            {
                // NO, DOWNLOADING and ERROR all start a new download; download() updates status,
                // so a successful download has become DOWNLOADED when the next switch checks it
                // and the pack is installed in the same run.
                switch (status) {
                    case NO:
                    case DOWNLOADING:
                    case ERROR:
                        // Download required
                        download();
                }

                switch (status) {
                    case DOWNLOADED:
                        // Installation required
                        install();
                }
            }
            else
            {
                restartAsAdmin();
            }
            // The key counts as completed even after a failed download or install, so it is
            // retried on a later launch rather than in this session.
            installsQueued.remove(key);
            installsCompleted.add(key);
        }

        /**
         * Runs the download on the current thread and records DOWNLOADING first, then DOWNLOADED
         * or ERROR, so a crash mid-download leaves DOWNLOADING for autoresume to pick up.
         */
        public void download()
        {
            try {
                Download download = new Download(title, DOWNLOAD_FOLDER, new URL(url), true);
                download.checkIncomplete();
                download.addObserver(new DownloadObserver());
                progressBar.setVisible(true);
                progressBar.setMaximum(100);
                progressBar.setString("Downloading "+title);
                progressBar.setStringPainted(true);
                // The status is saved before the transfer starts; this is the state checkAddOns
                // looks for when resuming.
                saveStatus(key, status=Status.DOWNLOADING);
                download.run();
                numDownloads++;
                // Only COMPLETE leads to DOWNLOADED; any other final status, including VERIFIED,
                // is saved as ERROR.
                if (download.getStatus()==Download.Status.COMPLETE)
                {
                    saveStatus(key, status=Status.DOWNLOADED);
                } else
                {
                    saveStatus(key, status=Status.ERROR);
                }
            } catch (MalformedURLException x) {
                x.printStackTrace(Platform.log);
            }
        }

        /**
         * Extracts every jar entry of the pack into targetDir, moving the bar by bytes read from
         * the file; INSTALLED is saved only when every entry has been written.
         */
        public void install()
        {
            // mkdir does not create parents; entries still get their parent directories created
            // one by one below.
            targetDir.mkdir();
            int length=(int) packFile.length();
            progressBar.setVisible(true);
            progressBar.setMaximum(length);
            progressBar.setString("Installing "+title+getNofM());
            progressBar.setStringPainted(true);
            try (FileInputStream fileIn = new FileInputStream(packFile);
                 JarInputStream  in = new JarInputStream(new BufferedInputStream(fileIn)))
            {
                ZipEntry entry;
                while((entry = in.getNextEntry())!=null)
                {
                    Platform.log.printf("Installing %s\n", entry.getName());
                    statusLabel.setText(entry.getName());
                    File file = FileUtil.fileInside(targetDir, entry.getName());
                    if (entry.isDirectory())
                    {
                        file.mkdirs();
                    }
                    else
                    {
                        file.getParentFile().mkdirs();
                        FileUtil.writeFile(file, in);
                    }
                    // Progress is the file length minus the bytes not yet read; for example, a 10
                    // MB pack with 4 MB left unread shows 6 MB, which can run ahead of extraction
                    // because of buffering.
                    progressBar.setValue(length-fileIn.available());
                }
                progressBar.setString("Finished installing "+title);
                statusLabel.setText("FINISHED");
                saveStatus(key, status=Status.INSTALLED);
                AddOn.getAddOn(key).setStatus(AddOn.Status.INSTALLED);
            }
            catch (Exception X)
            {
                X.printStackTrace(Platform.log);
                progressBar.setString("Failed to install "+title);
                statusLabel.setText("FAILED: "+X.getMessage());
            }
            // The patch status cache is cleared whether the install succeeded or failed.
            PatchStatus.clear();
        }

    }

    /**
     * Unpacks an add-on file into AddOn/<name>, where the name is the part before the first dot,
     * so "Foo.addon" goes into AddOn/Foo; a Swing progress monitor follows the raw file read.
     */
    void installAddOn(File packFile) throws IOException
    {
        String addOnName = packFile.getName().split("\\.")[0];
        File targetDir = new File("AddOn", addOnName);
        targetDir.mkdir();
        FileInputStream  fileIn = new FileInputStream(packFile);
        ProgressMonitorInputStream progressIn=new ProgressMonitorInputStream(null, "Installing AddOn "+addOnName, fileIn);
        try (JarInputStream  in = new JarInputStream(new BufferedInputStream(progressIn)))
        {
            ZipEntry entry;
            while((entry = in.getNextEntry())!=null)
            {
                Platform.log.printf("Installing %s\n", entry.getName());
                File file = FileUtil.fileInside(targetDir, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    file.getParentFile().mkdirs();
                    FileUtil.writeFile(file, in);
                }
            }
        }
    }

/**
 * Decides whether Start and the workshop button can be enabled, and checks for updates once every
 * required pack is installed.
 */
private class CheckReadyTask implements Runnable
{
    @Override
	public void run() {
        hardwareButton.setEnabled(true);
        // CORE must be installed even if it is missing from the stored required list.
        boolean requiredInstalled=getStatus("CORE")==Status.INSTALLED;
        for (String addOn : getRequiredAddOns())
        {
            if (getStatus(addOn)!=Status.INSTALLED)
            {
                requiredInstalled=false;
            }
        }
        // A single-entry list is what getRequiredAddOns returns by default, and in that case BASE
        // is also needed.
        if (getRequiredAddOns().length==1)
        {
            // No starter pack chosen: BASE is required too
            requiredInstalled=requiredInstalled && getStatus("BASE")==Status.INSTALLED;
        }
        
        if (Platform.getUser()==null)
        {
            startButton.setEnabled(false);
            startButton.setToolTipText("Please log in first...");
            startModshopButton.setEnabled(false);
        } else {
                if (requiredInstalled)
                {
                    startButton.setEnabled(true);
                    startButton.setToolTipText(null);
                    // The workshop button needs install rights and modder status as well as the
                    // required packs.
                    if (canInstall && Platform.isModder()) {
                        startModshopButton.setVisible(true);
                        startModshopButton.setEnabled(true);
                    }
                    // Update checking only starts once the content is ready, so release notes
                    // never replace the page while packs are still downloading.
                    checkForUpdates();
                }
        }
    }
}

/**
 * Shows the first slide at once and queues the rest for TeaserTask; a null or empty array changes
 * nothing.
 */
public void queueSlides(String[] slides)
{
    if (slides==null || slides.length==0)
    {
        return;
    }
    try {
        infoPane.setDocument(new File("boot/slideshow",slides[0]));
    } catch (Exception ex) {
        ex.printStackTrace(Platform.log);
    }
    // the first slide shows now: queue the rest
    for (int i=1; i<slides.length; i++)
    {
        slideQueue.offer(slides[i]);
    }
}

ConcurrentLinkedQueue<String> slideQueue;

/**
 * Every tick shows the next queued slide, or a random HTML teaser other than welcome.html when the
 * queue is empty; it does nothing while release notes are locked.
 */
private class TeaserTask implements Runnable
{

    File slidesFolder=new File("boot/slideshow");
    /**
     * The teaser list is read once, when the task is created; if the folder is missing it is null,
     * and the resulting exception is logged on each tick.
     */
    File[] teasers=slidesFolder.listFiles(new FilenameFilter() {
                                                @Override
												public boolean accept(File dir, String name) {
                                                return !name.equals("welcome.html") && name.endsWith("html");
                                                }
                                            });

    Random random=new Random();

    @Override
	public void run()
    {
        if (Launcher.this.infoPaneLocked)
        {
            return;
        }
        try {
            if (slideQueue.isEmpty())
            {
                // An empty teaser list makes nextInt(0) throw, which is caught and logged, so the
                // pane keeps its current page.
                infoPane.setDocument(teasers[random.nextInt(teasers.length)]);
            } else
            {
                infoPane.setDocument(new File(slidesFolder, slideQueue.poll()));
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
    }

}

/**
 * Shows the welcome page on a first run, and otherwise the message-of-the-day page, choosing a
 * remote variant by subscription status.
 */
private class MOTDTask implements Runnable
{
    boolean firstTime;

    MOTDTask(boolean firstTime)
    {
        this.firstTime = firstTime;
    }

    @Override
	public void run()
    {
        if (Launcher.this.infoPaneLocked)
        {
            return; // Don't replace the release notes
        }
        try {
            if (firstTime)
            {
                infoPane.setDocument(new File("boot/slideshow/welcome.html"));
            } else
            {
                // The local page is loaded first, so it stays on screen if the remote page fails
                // to load.
                infoPane.setDocument(new File("boot/slideshow/motd.html"));
                User user=Platform.getUser();
                String motd;
                if (user!=null && user.isSubscriber())
                {
                    // Plan 7 gets the trial message
                    motd = user.getActivePlan() == 7 ? "motd-trial.html" : "motd-sub.html";
                }
                else
                {
                    motd="motd.html";
                }
                infoPane.setDocument(MOTD_URL+motd);
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
    }

}

/**
 * Sends OS, CPU, OpenGL vendor and version (joined with no separator) and the Java version to the
 * user service; a failure is only logged.
 */
private class ReportHardwareTask implements Runnable
{

    @Override
	public void run()
    {
        try {
            // The user may be null here, because this runs on its own thread while login may still
            // be in progress.
            UserServiceFactory.getInstance().getService().submitHardwareReport(Platform.getUser(),
                                                                               Registry.getSystemInfo().getOsName(),
                                                                               Registry.getSystemInfo().getCpuType(),
                                                                               graphicsInfo.getOpenGlVendor() + graphicsInfo.getOpenGlVersion(),
                                                                               Registry.getSystemInfo().getJavaVersion());
        } catch (Exception ex) {
            ex.printStackTrace(Platform.log);
        }
    }

}

/**
 * Compares the stored user with the server copy, forces a new login if the plan or expiry changed,
 * saves each licence to a file, and then always runs checkAddOns.
 */
private class FetchLicensesTask implements Runnable
{
    @Override
	public void run()
    {
        try {
            User user=Platform.getUser();
            if (user==null)
            {
                return; // Log out event may have occurred in the meantime!
            }
            File licenseFolder = Platform.getHomeFile(".licenses");
            licenseFolder.mkdirs();
            UserService userService=UserServiceFactory.getInstance().getService();

            User userLatest = userService.get(user.getId());
            // Expiry dates are compared only when both are present, so a date appearing or
            // disappearing does not count as a change.
            if (user.getActivePlan() != userLatest.getActivePlan() ||
                (user.getExpiresDate()!=null && userLatest.getExpiresDate()!=null &&
                     !user.getExpiresDate().equals(userLatest.getExpiresDate())))
            {
                // Log the user out!
                Platform.logout();
                noteLogin();

                JOptionPane.showMessageDialog(Launcher.this, "Your subscription status or expiry date has changed.",
                                              "Please log in again", JOptionPane.PLAIN_MESSAGE);
                loginButtonActionPerformed(null);
            }

            List<Licence> licences = userService.getLicences(user);
            for (Licence licence : licences)
            {
                // Licence files are named user-publisher-product.lic in the home .licenses folder,
                // and an existing file with the same name is overwritten.
                File licenceFile = new File(licenseFolder,
                                            user.getName()+"-"+licence.getPublisher().getName()+"-"+licence.getProductId()+".lic");
                FileOutputStream out=new FileOutputStream(licenceFile);
                try {
                    out.write(licence.getSecureLicenceObject());
                } finally {
                    out.close();
                }
            }
        } catch (Throwable X) {
            Platform.log.println("Problem encountered when fetching licenses:");
            X.printStackTrace(Platform.log);
        }
        checkAddOns();
    }

}

/**
 * Formats a byte count as whole B or KB, or as MB or GB with two decimals; for example, 1536 gives
 * "1 KB" (integer division) and 5242880 gives "5.00 MB".
 */
static String compactBytes(long bytes)
{
    if (bytes<1024)
    {
        return String.format("%d B", bytes);
    } else
    {
        if (bytes<1024*1024)
        {
            return String.format("%d KB", bytes/1024);
        } else
        {
            if (bytes<1024*1024*1024)
            {
                return String.format("%3.2f MB", bytes/(1024f*1024f));
            } else
            {
                return String.format("%3.2f GB", bytes/(1024f*1024f*1024f));
            }
        }
    }
}

/**
 * Formats seconds as a rough estimate rounded up; for example, 125 s gives ceil(2.08) = 3, shown
 * as "~  3 mins left" with the space-padded width.
 */
static String timeRemaining(float time) {
    if (time<4) {
        return "~ few secs left";
    } else {
        if (time<60) {
            return String.format("~ % 2d secs left", (int) Math.ceil(time));
        } else {
            if (time<3600) {
                return String.format("~ % 2d mins left", (int) Math.ceil(time/60f));
            } else {
                return String.format("~ %d hrs left", (int) Math.ceil(time/3600f));
            }
        }
    }
}

/**
 * Relative to the working directory, which main sets to the install directory.
 */
private static File DOWNLOAD_FOLDER=new File("download"); 
private static String DOWNLOAD_ROOT = "http://downloads.example/download/";
private static String ADDON_DOWNLOAD_ROOT = "http://downloads.example/download/addons/";
static String MOTD_URL = "http://downloads.example/download/motd/";

/**
 * One shared listener instance, attached to the Start and workshop buttons in init.
 */
private static final SunBug4783068Fixer disabledButtonBugFixer = new SunBug4783068Fixer();

/**
 * Resets a button's foreground colour from the UIManager defaults each time its enabled property
 * changes, using Button.disabledText while disabled.
 */
public static final class SunBug4783068Fixer implements PropertyChangeListener {

  public void attach(AbstractButton to) {
    // Removing before adding keeps the listener registered only once when attach is called more
    // than once.
    to.removePropertyChangeListener(this);
    to.addPropertyChangeListener(this);
  }

  public void remove(AbstractButton from) {
    from.removePropertyChangeListener(this);
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getSource() instanceof AbstractButton && "enabled".equals(evt.getPropertyName())) {
      AbstractButton target = (AbstractButton) evt.getSource();
      target.setForeground(target.isEnabled() ?
                           (Color)UIManager.getDefaults().get("Button.foreground") :
                           (Color)UIManager.getDefaults().get("Button.disabledText"));
    }
  }
}
    
}
