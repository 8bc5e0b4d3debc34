/* Stand-in for LiveConnect's netscape.javascript.JSException: a call the page could not run. */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
