/*
 * Shows a small undecorated, always-on-top notice made of a success icon and a white bold message,
 * then closes itself 1.5 seconds later. A one-shot Swing Timer fires a DialogCloser, which hides
 * and disposes the dialog. The no-argument constructor builds an empty dialog without any of this.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

public class LoginPopup extends JDialog implements ActionListener {
    private JLabel message, leftPanel;
    private JLabel leftSideText;
    private Dimension dimension;
    private Container contentPane;
    private Timer tm;

    public LoginPopup() {

    }

    public LoginPopup(String messagePopup) {
        setLayout(null);
        dimension = Toolkit.getDefaultToolkit().getScreenSize();

        contentPane = getContentPane();

        dimension = Toolkit.getDefaultToolkit().getScreenSize();

        setAlwaysOnTop(true);

        leftPanel = new JLabel(new ImageIcon(LoginPopup.class.getResource("/com/dalsaza/mediaserver/res/alert_dial_bg.png")));
        leftPanel.setBounds(0, 0, 250, 70);

        leftSideText = new JLabel(new ImageIcon(LoginPopup.class.getResource("/com/dalsaza/mediaserver/res/success.png")));
        leftSideText.setBounds(35, 8, 50, 50);

        contentPane.add(leftSideText);

        message = new JLabel(messagePopup);
        message.setBounds(89, 25, 350, 20);
        message.setFont(new Font("Arial", Font.BOLD, 15));
        message.setForeground(Color.white);
        contentPane.add(message);
        setTitle("Login");
        setIconImage(null);

        // Must run before the dialog becomes displayable, which is why it comes before setVisible
        // further down.
        setUndecorated(true);
        // A fully transparent content pane lets the translucent window background set just below
        // show through.
        getContentPane().setBackground(new Color(0, 0, 0, 0));

        setBackground(new Color(50, 50, 90, 100));

        // Close the popup once, after 1.5 seconds
        tm = new Timer(1500, new DialogCloser(this));
        tm.setRepeats(false);
        tm.start();

        // The offsets 117 and 32 are roughly half of the 235x65 size, so the popup is centered. On
        // a 1920x1080 screen it lands at x=843, y=508.
        setBounds(dimension.width / 2 - 117, dimension.height / 2 - 32, 235,
                65);
        setVisible(true);

        // Called after the window is shown, so it re-centers on the screen using the final size.
        setLocationRelativeTo(null);
        setResizable(false);
    }

    /**
     * Left empty; closing is done by the DialogCloser on the timer, not by this listener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

    }
}
