package com.cyveria.videoapplet;

import javax.swing.JRadioButtonMenuItem;

/**
 * Radio-button menu item that carries a DeviceInfo alongside its label; the option stays null
 * until setOption is called.
 */
public class ChoiceMenuItem extends JRadioButtonMenuItem {
	
	private DeviceInfo option;
	
	ChoiceMenuItem(String text){
		super(text);
	}

	/**
	 * @return the option
	 */
	public DeviceInfo getOption() {
		return option;
	}

	/**
	 * @param option the option to set
	 */
	public void setOption(DeviceInfo option) {
		this.option = option;
	}
	
	

}
