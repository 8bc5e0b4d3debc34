package com.cyveria.videoapplet;

import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a localization file: each <message name="readyMessage">Ready</message> sets the
 * AppletConfig String field of that name. Other names are logged and skipped.
 */
class LocalizationHandler extends DefaultHandler {

    private String name;
    private StringBuffer text;

    LocalizationHandler(LocalizationLoader2 loader) {
        // the messages go straight to AppletConfig: the loader needs no reference here
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("message")) {
            name = attributes.getValue("name");
            text = new StringBuffer();
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("message") && name != null) {
            try {
                Field field = AppletConfig.class.getField(name);
                if (field.getType() == String.class) {
                    field.set(null, text.toString());
                } else {
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("not a message: " + name);
                }
            } catch (Exception e) {
                CyveriaVideoApplet.SystemOutPrintlnWithTime("unknown message: " + name);
            }
        }
        name = null;
        text = null;
    }
}
