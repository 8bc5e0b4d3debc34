/*
 * Stand-in for LiveConnect's netscape.javascript.JSObject (JDK 17's jdk.jsobject has no getWindow):
 * the page window that the browser host stand-in (standin.BrowserHost) gives each applet. A call of a
 * function that the page defines is printed as the page would receive it and kept in calls; any
 * other call fails with JSException, as in a browser.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class JSObject {

    private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new WeakHashMap<>());
    /** every call the page received, in order */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final Set<String> functions;

    public JSObject(Set<String> functions) {
        this.functions = functions;
    }

    public static void register(Applet applet, JSObject window) {
        windows.put(applet, window);
    }

    public static JSObject getWindow(Applet applet) throws JSException {
        JSObject window = windows.get(applet);
        if (window == null) {
            throw new JSException("the applet is not on a page");
        }
        return window;
    }

    public Object call(String name, Object[] args) throws JSException {
        StringBuilder script = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append('\'').append(args[i]).append('\'');
        }
        return eval(script.append(");").toString());
    }

    public Object eval(String script) throws JSException {
        String name = script.substring(0, Math.max(0, script.indexOf('('))).trim();
        if (!functions.contains(name)) {
            throw new JSException(name + " is not a function on the page");
        }
        calls.add(script);
        System.out.println("PAGE: " + script);
        return null;
    }
}
