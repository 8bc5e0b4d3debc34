/*
 * Builds the About window: a three-row grid with the product line, the module version passed in
 * and a blue link label, above a right-aligned OK button. The link, the panel and the button hand
 * their events to listener classes that each receive this dialog, and two methods start the close
 * and background tasks on threads of their own.
 */
package com.cyveria.videoapplet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The About dialog: the applet's version, the vendor's link and an OK button.
 */
class AboutDialog extends JDialog {

    final JLabel link;
    final JButton okButton;

    AboutDialog(Component owner, int moduleVersion) {
        // The owner's enclosing window becomes the parent, so the dialog stacks over the applet;
        // the title is read from AppletConfig.aboutLabel at construction, after any localization
        // has replaced it.
        super(SwingUtilities.getWindowAncestor(owner), AppletConfig.aboutLabel);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel text = new JPanel(new GridLayout(3, 1));
        text.add(new JLabel("Cyveria Video Applet 2.2.40"));
        text.add(new JLabel("Video module " + moduleVersion));
        link = new JLabel("www.vendor-site.example");
        link.setForeground(Color.BLUE);
        link.addMouseMotionListener(new LinkMouseMotionListener(this));
        link.addMouseListener(new AboutLabelMouseListener(this));
        text.add(link);
        panel.addMouseMotionListener(new AboutMouseMotionListener(this));
        panel.add(text, BorderLayout.CENTER);
        okButton = new JButton("OK");
        okButton.addActionListener(new OkButtonListener(this));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        // Packing first gives the window its final size, so setLocationRelativeTo centres it
        // correctly over the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Each call starts a separate new thread.
     */
    void startCloseTask() {
        new Thread(new AboutCloseTask(this)).start();
    }

    void startBackgroundTask() {
        new Thread(new AboutBackgroundTask(this)).start();
    }
}
