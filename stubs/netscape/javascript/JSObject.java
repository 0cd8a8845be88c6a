/*
 * Stand-in for the browser Java plug-in's LiveConnect class netscape.javascript.JSObject, through
 * which an applet reaches its page's JavaScript objects. No browser exists here. It has only the
 * members the applet calls: the window has the member "document"; the document has "title" and
 * "cookie", a cookie jar for the one browsing session this process is, held in memory as a
 * browser holds it. There is no page script, so call prints the function it would call.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public class JSObject {
    private static final Map<String, String> cookies = new LinkedHashMap<>();
    private static final Map<Applet, JSObject> windows = new WeakHashMap<>();

    private final Map<String, Object> members = new HashMap<>();
    private final boolean isDocument;

    private JSObject(boolean isDocument) {
        this.isDocument = isDocument;
    }

    /**
     * The window of the page that holds the applet.
     */
    public static synchronized JSObject getWindow(Applet applet) {
        return windows.computeIfAbsent(applet, a -> {
            JSObject document = new JSObject(true);
            document.members.put("title", "");
            JSObject window = new JSObject(false);
            window.members.put("document", document);
            return window;
        });
    }

    /**
     * A document's "cookie" is every cookie of the session as "N1=V1; N2=V2".
     */
    public Object getMember(String name) {
        if (isDocument && name.equals("cookie")) {
            synchronized (cookies) {
                return cookies.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue())
                        .collect(Collectors.joining("; "));
            }
        }
        return members.get(name);
    }

    /**
     * Setting a document's "cookie" to "NAME=VALUE; expires=..." stores or replaces NAME.
     */
    public void setMember(String name, Object value) {
        if (isDocument && name.equals("cookie")) {
            String pair = value.toString().split(";")[0];
            int eq = pair.indexOf('=');
            synchronized (cookies) {
                cookies.put(eq < 0 ? "" : pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        } else {
            members.put(name, value);
        }
    }

    /**
     * Prints the page function named and its arguments; there is no page script to run it.
     */
    public Object call(String name, Object[] args) {
        System.out.println(name + "(" + (args == null ? "" : Arrays.stream(args).map(String::valueOf)
                .collect(Collectors.joining(", "))) + ")");
        return null;
    }
}
