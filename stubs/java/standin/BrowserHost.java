/*
 * Stand-in for a web browser with the Java Plug-in. It does the browser's part only: reads a page's
 * <applet code= width= height=> tag and its <param>s, gives the applet an AppletStub and an
 * AppletContext, shows it in a window of the tag's size, calls init() and start(), and stop() and
 * destroy() when the window closes. The page's JavaScript is played by standard input: each line is
 * a call of one of the applet's public methods with its arguments, e.g. "UPLOAD_VIDEO clip", and
 * what the call returns is printed. What the applet calls on the page is printed by JSObject.
 *
 * Usage: java --limit-modules java.se,jdk.httpserver -cp ... standin.BrowserHost PAGE_URL
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class BrowserHost implements AppletStub, AppletContext {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public final URL page;
    public final String code;
    public final int width;
    public final int height;
    /** the page's params; names are matched ignoring case, as the plug-in does */
    public final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** the functions that the page's scripts define */
    public final Set<String> functions = new HashSet<>();
    /** the documents that the applet asked the browser to show */
    public final List<URL> shown = Collections.synchronizedList(new ArrayList<>());
    private URL codeBase;
    private Applet applet;
    private JFrame frame;

    public BrowserHost(URL page) throws IOException {
        this.page = page;
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find()) {
            throw new IOException("no <applet> on " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));
        code = attributes.get("code").replaceFirst("\\.class$", "");
        width = Integer.parseInt(attributes.getOrDefault("width", "400"));
        height = Integer.parseInt(attributes.getOrDefault("height", "300"));
        codeBase = new URL(page, attributes.getOrDefault("codebase", "."));
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            params.put(p.get("name"), p.getOrDefault("value", ""));
        }
        Matcher function = Pattern.compile("function\\s+(\\w+)\\s*\\(").matcher(html);
        while (function.find()) {
            functions.add(function.group(1));
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            map.put(m.group(1), value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&amp;", "&"));
        }
        return map;
    }

    /** Creates the applet, shows it in its window and calls init() and start(). */
    public Applet open() throws ReflectiveOperationException {
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        JSObject.register(applet, new JSObject(functions));
        frame = new JFrame(page.toString());
        applet.setPreferredSize(new Dimension(width, height));
        frame.add(applet);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    /** Leaves the page: stop() and destroy(), then the window closes. */
    public synchronized void close() {
        if (applet != null) {
            applet.stop();
            applet.destroy();
            frame.dispose();
            applet = null;
        }
    }

    /** Runs one page call: a public method's name and its arguments, quoted where they hold spaces. */
    public Object call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.remove(0);
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Object[] args = new Object[words.size()];
                Class<?>[] types = method.getParameterTypes();
                try {
                    for (int i = 0; i < args.length; i++) {
                        args[i] = convert(words.get(i), types[i]);
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                return method.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException("the applet has no public " + name + " with " + words.size() + " argument(s)");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == String.class) {
            return word;
        } else if (type == int.class) {
            return Integer.valueOf(word);
        } else if (type == long.class) {
            return Long.valueOf(word);
        } else if (type == float.class) {
            return Float.valueOf(word);
        } else if (type == double.class) {
            return Double.valueOf(word);
        } else if (type == boolean.class && (word.equals("true") || word.equals("false"))) {
            return Boolean.valueOf(word);
        }
        throw new IllegalArgumentException(word + " is no " + type.getSimpleName());
    }

    public static void main(String[] args) throws Exception {
        BrowserHost host = new BrowserHost(new URL(args[0]));
        host.open();
        System.out.println("BROWSER: type page calls, e.g. RECORD_VIDEO; 'quit' leaves the page");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println("=> " + host.call(line.trim()));
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("=> error: " + cause);
            }
        }
        host.close();
        System.exit(0);
    }

    // AppletStub

    public boolean isActive() {
        return applet != null;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applet == null ? List.of() : List.of(applet));
    }

    public void showDocument(URL url) {
        shown.add(url);
        System.out.println("BROWSER: showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public void showStatus(String status) {
        System.out.println("BROWSER: status " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
