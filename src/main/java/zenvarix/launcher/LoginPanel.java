/*
 * Shows a login form, checks the typed name and password through the user service, and hands an
 * accepted subscriber to the subclass's login method. The OK button and Enter in the password
 * field both lead to loginUsingUnhashedPassword, which runs on the Swing event thread and so holds
 * the UI until the service call returns. A rejected or failed login only writes red text into
 * loginMsg and leaves the form usable. A user without a subscription, or a plan 7 user whose name
 * differs from the plan 7 name already stored in system preferences, is logged out, shown a dialog
 * and sent to the renewal page, and the whole process then exits.
 */
package zenvarix.launcher;

import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

/**
 * Subclasses supply login; the panel itself only builds the form and runs the checks.
 */
public abstract class LoginPanel extends JPanel {

    /**
     * Called only after the service accepted the credentials, Platform.saveUser has stored the
     * user, any plan 7 check has passed and isSubscriber returned true.
     */
    public abstract void login(User user);

    public LoginPanel() {
        initComponents();
    }

    /**
     * Lets the enclosing window put the caret in the user name field once the panel is shown.
     */
    public void focus() {
        usernameField.requestFocusInWindow();
    }

    /**
     * Every widget field stays null until this runs, so the constructor calls it before anything
     * else can touch them.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        okButton = new JButton();
        loginMsg = new JTextArea();
        usernameField = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        linkLabel1 = new zenvarix.launcher.LinkLabel();
        linkLabel2 = new zenvarix.launcher.LinkLabel();

        okButton.setText("OK");
        okButton.setName("login ok button"); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton);

        loginMsg.setColumns(20);
        loginMsg.setEditable(false);
        // Red, read-only, borderless and transparent, so the area reads as an inline error line
        // and not as an input box.
        loginMsg.setForeground(new java.awt.Color(255, 0, 0));
        loginMsg.setLineWrap(true);
        loginMsg.setRows(5);
        loginMsg.setWrapStyleWord(true);
        loginMsg.setBorder(null);
        loginMsg.setName("login main text area"); // NOI18N
        loginMsg.setOpaque(false);

        usernameField.setName("login user name field"); // NOI18N

        jLabel1.setText("User name:");
        jLabel1.setName("login forgotten username label"); // NOI18N

        jLabel2.setText("Password:");
        jLabel2.setName("login forgotten password label"); // NOI18N

        passwordField.setName("login password field"); // NOI18N
        // Enter in the password field sends the same event as clicking OK, so both submit the
        // form.
        passwordField.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passwordFieldActionPerformed(evt);
            }
        });

        linkLabel1.setText("Forgotten login details?");
        linkLabel1.setToolTipText("Click here to retrieve your password");
        linkLabel1.setUrl("http://www.launcher-site.example/MSDB/ForgottonPasswordPageServlet");

        linkLabel2.setText("If you don't have an account, click here to get one!");
        linkLabel2.setToolTipText("Click here to register online");
        linkLabel2.setUrl("http://www.launcher-site.example/MSDB/DownloadPageServlet");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Labels share one column, at least 75 wide for the user name label, and both fields start
        // at 307 and take the extra width; the message area is indented 31.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, layout.createSequentialGroup()
                .add(31, 31, 31).add(loginMsg, GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)).add(layout.createSequentialGroup()
                .addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING).add(jLabel2).add(jLabel1, GroupLayout.DEFAULT_SIZE, 75, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, usernameField, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE).add(passwordField, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE))).add(GroupLayout.TRAILING, linkLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(GroupLayout.TRAILING, linkLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jPanel1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)))).addContainerGap()));
        // From top to bottom: message, user name row, password row, registration link,
        // forgotten-details link, then the button panel; BASELINE lines the label text up with the
        // text in each field.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap().add(loginMsg, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(usernameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel2).add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(linkLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(linkLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // getPassword returns a char array, which is turned into a String for the service call.
        loginUsingUnhashedPassword(usernameField.getText(), new String(passwordField.getPassword()));
    }

    private void passwordFieldActionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed(evt);
    }

    private void loginUsingUnhashedPassword(String username, String password) {
        try {
            // A null result means the credentials were rejected; an exception means the check
            // itself failed and is handled by the catch below.
            User user = UserServiceFactory.getInstance().getService().checkLoginCredentials(username, password);
            if (user != null) {
                // The user is saved before the plan and subscription checks, which is why each
                // rejecting path calls Platform.logout.
                Platform.saveUser(user);

                // trial plan: only one trial user per machine
                if (user.getActivePlan() == 7) {
                    // The stored plan 7 name is read through Util.reverse and written back through
                    // it below. Example: the first plan 7 login on a machine finds nothing, so the
                    // name is stored; a later plan 7 login under another name hits the dialog and
                    // exits, while the same name passes on.
                    String existing = Util.reverse(Preferences.systemNodeForPackage(Platform.class).get("user7", null)); //$NON-NLS-1$
                    if (existing != null && !existing.equals(user.getName())) {
                        Platform.logout();
                        JOptionPane.showMessageDialog(
                                this,
                                "Your login was successful, but this\nmachine has already been used for a\nMoviestorm trial (username " + existing + "). \n\nPlease purchase a membership to continue using Moviestorm.", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                                "TRIAL EXPIRED", //$NON-NLS-1$
                                JOptionPane.ERROR_MESSAGE);
                        SystemSpecifics.launchWebBrowser(renewMembershipURL);
                        // Ending the JVM here means the put below runs only when no other plan 7
                        // name conflicts.
                        System.exit(0);
                    }
                    Preferences.systemNodeForPackage(Platform.class).put("user7", Util.reverse(user.getName())); //$NON-NLS-1$
                }
                // Applies to every accepted user, including plan 7 users who passed the check
                // above.
                if (!user.isSubscriber()) {
                    Platform.logout();
                    JOptionPane.showMessageDialog(
                            this,
                            "Login successful. \nBut you don't have an active membership! \nPlease subscribe to use Moviestorm.", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                            "No Active Membership", //$NON-NLS-1$
                            JOptionPane.ERROR_MESSAGE);
                    SystemSpecifics.launchWebBrowser(renewMembershipURL);
                    System.exit(0);
                } else {
                    login(user);
                    // Every subscriber gets the 14-day notice except those on plan 6.
                    if (user.getActivePlan() != 6) {
                        JOptionPane.showMessageDialog(this, "Moviestorm will keep you logged in on this computer for 14 days.",
                                "Login Successful", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } else {
                loginMsg.setText("Invalid username or password");
            }
        } catch (Exception e) {
            // Any exception, including runtime failures from the service or from the preferences
            // calls, is shown as a connection problem, logged to Platform.log and passed to
            // Util.checkForTimestampErrors.
            e.printStackTrace(Platform.log);
            loginMsg.setText("Unable to connect to www.launcher-site.example");
            Util.checkForTimestampErrors(e);
        }
    }
    // Variables declaration - do not modify
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private zenvarix.launcher.LinkLabel linkLabel1;
    private zenvarix.launcher.LinkLabel linkLabel2;
    private javax.swing.JTextArea loginMsg;
    private javax.swing.JButton okButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField usernameField;

    /**
     * Shared by both rejection paths, which open it in a browser just before exiting.
     */
    private static String renewMembershipURL = "http://www.launcher-site.example/MSDB/SubscriptionsServlet?code=launcher&state=login";
    // End of variables declaration
}
