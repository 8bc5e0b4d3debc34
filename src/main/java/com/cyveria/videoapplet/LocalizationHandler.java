package com.cyveria.videoapplet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a localization file: each <message name="readyMessage">Ready</message> replaces the
 * AppletConfig message or label of that name. Other names are ignored.
 */
class LocalizationHandler extends DefaultHandler {

    final LocalizationLoader2 loader;
    private String name;
    private StringBuffer text;

    LocalizationHandler(LocalizationLoader2 loader) {
        this.loader = loader;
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
                if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())
                        && name.matches(".*(Message|Label|Title|Text|Error|Status|Warning|Prefix|Downloaded)")) {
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
