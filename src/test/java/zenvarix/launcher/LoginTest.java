/*
 * Tests logging in three ways: through the log-in window the launcher opens on start, through a
 * kept login that Platform.getUser reads back, and through LoginPanel alone. Each test starts from
 * freshInstall, which empties the install and profile and makes Platform forget its user. Members
 * are registered with the password "secret". Option panes close once a matching key is put in
 * answers, and answered records which ones showed. The windows change on other threads, so the
 * tests poll with waitFor.
 */
package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.TestInstall.*;

import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.moviestorm.msdb.domain.user.User;
import zenvarix.Platform;
import zenvarix.util.Util;

public class LoginTest {

    /**
     * Shows whether a login is kept: it appears after a successful log-in and goes on log-out or
     * when a read login is refused.
     */
    static final File KEPT = Platform.getHomeFile(".cache/user.xmls");
    static final File TOUCH = Platform.getHomeFile(".cache/" + Platform.TOUCH_FILE);
    /**
     * System-wide preferences outlive each test and run, so the trial binding kept under "user7"
     * must be removed in setUp.
     */
    static final Preferences MACHINE = Preferences.systemNodeForPackage(Platform.class);

    @Before
    public void setUp() throws Exception {
        freshInstall();
        // Without this, a trial bound by an earlier test or run would refuse this test's first
        // trial user.
        MACHINE.remove("user7");
    }

    @After
    public void tearDown() throws Exception {
        closeWindows();
        trapExit = false;
    }

    /**
     * Both fields are set in one invokeAndWait, so they hold their values before OK is clicked.
     * JPasswordField is itself a JTextField, so the name field must come first in the container,
     * or both lookups return the password field.
     */
    static void logIn(java.awt.Container login, String name, String password) throws Exception {
        EventQueue.invokeAndWait(() -> {
            find(login, JTextField.class, null).setText(name);
            find(login, JPasswordField.class, null).setText(password);
        });
        click(login, "OK");
    }

    /**
     * Returning null while the area is empty keeps waitFor polling, so this fails after 20 seconds
     * if no message appears.
     */
    static String message(java.awt.Container login) throws Exception {
        return waitFor(() -> {
            String text = find(login, JTextArea.class, null).getText();
            return text.isEmpty() ? null : text;
        });
    }

    // The log in dialog opens by itself; wrong details are refused, right ones log in and are kept
    @Test
    public void logInThroughTheDialogThenLogOut() throws Exception {
        member("ann", 1);
        // The success pane is closed with OK as soon as it shows, letting the launcher go on to
        // its logged-in label.
        answers.put("Login Successful", JOptionPane.OK_OPTION);
        Launcher launcher = start();
        java.awt.Window login = window("Please log in to use Moviestorm");
        logIn(login, "ann", "wrong");
        assertEquals("Invalid username or password", message(login));

        logIn(login, "ann", "secret");
        waitFor(() -> find(launcher, JLabel.class, "Logged in as ann"));
        waitFor(() -> answered.contains("Login Successful"));
        assertTrue(KEPT.exists());

        click(launcher, "Log out");
        waitFor(() -> find(launcher, JLabel.class, "Please log in"));
        assertFalse(KEPT.exists());
    }

    // A kept login with no membership is logged out at the start, and the dialog asks for a login
    @Test
    public void aKeptLoginWithNoMembershipIsLoggedOut() throws Exception {
        // Plan 0 means no membership. keepLogin saves the user and clears Platform's cache, so the
        // launcher reads the file as on a new start.
        keepLogin(member("lapsed", 0));
        Launcher launcher = start();
        window("Please log in to use Moviestorm");
        assertEquals("You have no active membership! Please renew.", text(find(launcher, JLabel.class, "membership")));
        // "Log " matches both "Log in" and "Log out", so comparing the full text checks which one
        // the button shows.
        assertEquals("Log in", text(find(launcher, JButton.class, "Log ")));
        assertNull(Platform.getUser());
    }

    @Test
    public void keptLoginIsReadOnTheNextStartUntilItLapses() throws Exception {
        keepLogin(member("ann", 1));
        assertEquals("ann", Platform.getUser().getName());

        // a login kept for more than 14 days is dropped, unless the plan is 6
        forgetLogin();
        // forgetLogin came first, so getUser rereads the file. setLastModified returns false if
        // the time is not set, so its result is asserted.
        assertTrue(KEPT.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));
        assertNull(Platform.getUser());
        assertFalse(KEPT.exists());
        keepLogin(member("sam", 6));
        // keepLogin wrote a fresh file, so its age is set back again. The cache is already
        // cleared, so the next getUser reads it at 15 days.
        assertTrue(KEPT.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));
        assertEquals("sam", Platform.getUser().getName());

        // a membership that expired before yesterday is dropped
        keepLogin(new User(90, "eve", 1, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))));
        // The file itself is new, so the expiry two days back is what makes getUser refuse it.
        assertNull(Platform.getUser());
    }

    @Test
    public void aTrialBindsTheMachineToItsFirstUser() throws Exception {
        // Plan 7 is a trial: the first trial user read on this machine is stored reversed under
        // "user7".
        keepLogin(member("tim", 7));
        assertEquals("tim", Platform.getUser().getName());
        assertEquals(Util.reverse("tim"), MACHINE.get("user7", null));
        keepLogin(member("tom", 7));
        assertNull(Platform.getUser());
    }

    // LoginPanel refuses a second trial on this machine and a login with no membership, and sends the member to the shop
    @Test
    public void loginPanelRefusesASecondTrialAndNoMembership() throws Exception {
        member("tim", 7);
        member("tom", 7);
        member("lapsed", 0);
        // Binding the machine to tim beforehand makes tom's the second trial here.
        MACHINE.put("user7", Util.reverse("tim"));
        answers.put("TRIAL EXPIRED", JOptionPane.OK_OPTION);
        answers.put("No Active Membership", JOptionPane.OK_OPTION);
        // The one-element array lets the anonymous subclass record a user. A null at the end shows
        // neither attempt reached login.
        User[] loggedIn = new User[1];
        LoginPanel login = new LoginPanel() {
            @Override
            public void login(User user) {
                loggedIn[0] = user;
            }
        };
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.setContentPane(login);
        frame.pack();
        frame.setVisible(true);
        // A System.exit during the refusals throws and is noted in exits instead of ending the
        // test run.
        trapExit = true;
        logIn(login, "tom", "secret");
        // Waiting on the count lets the second attempt start only after the first pane was
        // answered.
        waitFor(() -> answered.size() == 1);
        assertEquals(Arrays.asList("TRIAL EXPIRED"), answered);
        assertFalse(KEPT.exists());

        logIn(login, "lapsed", "secret");
        waitFor(() -> answered.size() == 2);
        assertEquals(Arrays.asList("TRIAL EXPIRED", "No Active Membership"), answered);
        assertFalse(KEPT.exists());
        assertNull(loggedIn[0]);
    }
}
