/*
 * Button handler that hides and then disposes the About dialog when its action fires, releasing
 * the dialog's window resources.
 */
package com.cyveria.videoapplet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonListener implements ActionListener
{
	 AboutDialog dialog;

	OkButtonListener(AboutDialog dialog)
	{
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		dialog.setVisible(false);
		dialog.dispose();
	}
}
