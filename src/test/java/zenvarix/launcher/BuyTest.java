/*
 * Checks the shop window of a previewed add-on against the member's points. shop builds an
 * AddOnPanel for a folder under Previews and clicks its Buy button. The test then switches between
 * the price options, buys the cheapest one and checks the new balance. A second shop then shows
 * that balance carried over.
 */
package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.junit.After;
import org.junit.Test;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;
import zenvarix.AddOn;
import zenvarix.Platform;

public class BuyTest {

    /**
     * The user service whose point balance the test sets and reads back.
     */
    static final UserService USERS = UserServiceFactory.getInstance().getService();

    @After
    public void tearDown() throws Exception {
        closeWindows();
    }

    /** Opens the shop window of a previewed add-on from its panel's Buy button. */
    static Window shop(Launcher launcher, String productId) throws Exception {
        // The folder must exist so that AddOn.getAddOn has a directory to read.
        new File("Previews/" + productId).mkdirs();
        AddOn addOn = AddOn.getAddOn(new File("Previews/" + productId));
        // The test relies on PREVIEW status to make the panel show its Buy button.
        addOn.setStatus(AddOn.Status.PREVIEW);
        JFrame frame = new JFrame();
        // The frame is built and shown on the event thread, and the call waits, so the button
        // exists before the click.
        EventQueue.invokeAndWait(() -> {
            frame.setContentPane(new AddOnPanel(launcher, addOn));
            frame.pack();
            frame.setVisible(true);
        });
        click(frame, "Buy");
        return window(productId);
    }

    // The store's prices against the member's points; Get It Now takes them; Find Out More opens the shop
    // (here, with no browser on the display, that is said in the log)
    @Test
    public void buyAnAddOnWithPoints() throws Exception {
        freshInstall();
        User ann = member("ann", 1);
        USERS.setPoints(ann.getId(), 300);
        // Its shop shows 400 for Buy forever, 150 for a month and 20 for a day, as the checks
        // below find.
        ContentPackServiceFactory.getInstance().getService().register("Western", new ContentPack(400, 150, 20, true));
        ContentPackServiceFactory.getInstance().getService().register("Robots", new ContentPack(50, 0, 0, false));
        keepLogin(ann);
        Launcher launcher = start();

        Window shop = shop(launcher, "Western");
        waitFor(() -> find(shop, JLabel.class, "You have 300 MSP").isShowing());
        assertTrue(find(shop, JRadioButton.class, "Use for a month").isSelected());
        waitFor(() -> find(shop, JLabel.class, "150"));
        click(shop, "Find Out More");
        // The logged line carries the page address with the member's name appended as its user
        // parameter.
        waitFor(() -> new String(Files.readAllBytes(Platform.logFile.toPath())).contains("shop.example/StorePageServlet?user=ann"));
        click(shop, "Buy forever");
        waitFor(() -> find(shop, JLabel.class, "400"));
        // 400 is more than the 300 points held, so the shop offers a top-up and hides Get It Now.
        assertTrue(find(shop, JButton.class, "Top Up Points").isVisible());
        assertFalse(find(shop, JButton.class, "Get It Now!").isVisible());
        click(shop, "Try for a day");
        waitFor(() -> find(shop, JLabel.class, "20"));
        answers.put("Got Western", JOptionPane.OK_OPTION);
        click(shop, "Get It Now!");
        waitFor(() -> answered.contains("Got Western"));
        // The day price of 20 came off the 300 points, leaving 280.
        assertEquals(280, USERS.getPoints(ann.getId()));

        Window robots = shop(launcher, "Robots");
        // The second shop reads the balance that the first purchase left.
        waitFor(() -> find(robots, JLabel.class, "You have 280 MSP").isShowing());
        assertTrue(find(robots, JRadioButton.class, "Buy forever").isSelected());
        assertFalse(find(robots, JRadioButton.class, "Use for a month").isEnabled());
    }
}
