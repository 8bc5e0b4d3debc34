/*
 * Modal dialog that asks for a file-name pattern, prefilled with "*.mp4". The Ok and Cancel
 * buttons report their clicks to the applet passed in, while pressing Enter in the text field
 * reaches this dialog's actionPerformed. That method clicks Ok programmatically, so Enter behaves
 * like Ok. When Ok or Cancel events reach actionPerformed, it copies the field text into pattern,
 * hides the dialog and records the choice in confirmed; because the dialog is modal, showing it
 * blocks the caller until it is hidden. buildUi has to run before the constructor touches panel or
 * the buttons, since it creates them.
 */
package com.cyveria.videoapplet;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

public class FilePatternDialog extends JDialog implements ActionListener
{
    public JTextField patternField;
    public JButton okButton;
    public JButton cancelButton;

    String pattern;
    /**
     * Changed only by actionPerformed; closing the window just hides it under HIDE_ON_CLOSE and
     * leaves this value as it was.
     */
    boolean confirmed = false;
    private JPanel panel;
    private CyveriaVideoApplet applet;

    public FilePatternDialog(CyveriaVideoApplet applet)
    {
        buildUi();
        setTitle(AppletConfig.fileNameRequiredMessage);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setContentPane(panel);
        setSize(260, 130);
        setLocation(300, 300);
        setResizable(false);
        setModal(true);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.applet = applet;
        // Button clicks go to the applet's listener rather than this dialog, so handling them is
        // up to the applet's actionPerformed.
        okButton.addActionListener(applet);
        okButton.setFocusable(true);
        cancelButton.addActionListener(applet);
        patternField.addActionListener(this);
        patternField.setText("*.mp4");
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == patternField)
        {
            // doClick fires every listener on the Ok button, so Enter in the field gets the same
            // handling as a mouse click on Ok.
            okButton.doClick();
        }
        if (e.getSource() == okButton)
        {
            // The pattern is read only on Ok; Cancel keeps whatever value was stored before.
            pattern = patternField.getText();
            setVisible(false);
            confirmed = true;
        }
        if (e.getSource() == cancelButton)
        {
            setVisible(false);
            confirmed = false;
        }
    }

    private void buildUi()
    {
        panel = new JPanel();
        // The outer grid has two rows: the text field row on top and the button row below.
        panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        patternField = new JTextField();
        panel1.add(patternField, new GridConstraints(0, 0, 1, 1, 8, 1, 4, 0, null,
                new Dimension(150, -1), null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel3, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        okButton = new JButton();
        okButton.setText("Ok");
        // On macOS Ok takes the right-hand column and Cancel the left; on other systems the
        // columns are swapped.
        panel3.add(okButton, new GridConstraints(0, (AppletConfig.isMacOs ? 1 : 0), 1, 1, 0, 1, 3, 0, null,
                null, null, 0, false));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        panel3.add(cancelButton, new GridConstraints(0, (AppletConfig.isMacOs ? 0 : 1), 1, 1, 0, 1, 3, 0, null,
                null, null, 0, false));
    }

    public JComponent getPanel()
    {
        return panel;
    }

}
