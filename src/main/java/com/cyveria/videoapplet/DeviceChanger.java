package com.cyveria.videoapplet;

/**
 * Switches to the device of a chosen device menu item, or to or from no video, and keeps the choice.
 */
class DeviceChanger implements Runnable {

    final CyveriaVideoApplet applet;
    final ChoiceMenuItem item;

    DeviceChanger(CyveriaVideoApplet applet, ChoiceMenuItem item) {
        this.applet = applet;
        this.item = item;
    }

    public void run() {
        DeviceInfo device = item.getOption();
        if (!device.isVideo()) {
            AppletConfig.audioDeviceName = device.getName();
            applet.switchDevice(device);
            return;
        }
        AppletConfig.videoDeviceName = device.getName();
        boolean noDeviceItem = "NO_DEVICE".equals(new String(device.getIdentifier()));
        if (noDeviceItem != AppletConfig.noVideo) {
            applet.NO_DEVICE();
        } else if (!noDeviceItem) {
            applet.switchDevice(device);
        }
    }
}
