/*
 * Stand-in for the browser Java plug-in's LiveConnect class netscape.javascript.JSObject, through
 * which an applet reaches its page's JavaScript objects. No browser exists here. It has only the
 * members the applet calls: the window has the member "document"; the document has "title" and
 * "cookie", the browser's cookie jar. A cookie set with an expiry date is kept, as a browser's
 * profile keeps it, in the file cookies.txt in the folder that the system property browser.profile
 * names (default: .browser-stand-in in the user's home), one cookie a line as it was set, until
 * that date; the others are held in memory for the one browsing session this process is. There
 * is no page script, so call prints the function it would call.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public class JSObject {
    /** The session's cookies, NAME to VALUE. */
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
     * A document's "cookie" is every cookie of the session and of the file as "N1=V1; N2=V2".
     */
    public Object getMember(String name) {
        if (isDocument && name.equals("cookie")) {
            synchronized (cookies) {
                Map<String, String> all = new LinkedHashMap<>(cookies);
                kept().forEach((n, cookie) -> all.put(n, pair(cookie)[1]));
                return all.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue())
                        .collect(Collectors.joining("; "));
            }
        }
        return members.get(name);
    }

    /**
     * Setting a document's "cookie" to "NAME=VALUE; expires=..." stores or replaces NAME: in the
     * file while the date is ahead, nowhere once it has passed, in memory without a date.
     */
    public void setMember(String name, Object value) {
        if (isDocument && name.equals("cookie")) {
            String cookie = value.toString().trim();
            String[] pair = pair(cookie);
            long expires = expires(cookie);
            synchronized (cookies) {
                Map<String, String> kept = kept();
                cookies.remove(pair[0]);
                boolean changed = kept.remove(pair[0]) != null;
                if (expires < 0) {
                    cookies.put(pair[0], pair[1]);
                } else if (expires > System.currentTimeMillis()) {
                    kept.put(pair[0], cookie);
                    changed = true;
                }
                if (changed) {
                    try {
                        Files.createDirectories(jar().getParent());
                        Files.write(jar(), kept.values());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        } else {
            members.put(name, value);
        }
    }

    /** The profile's cookie file. */
    private static Path jar() {
        return Paths.get(System.getProperty("browser.profile",
                Paths.get(System.getProperty("user.home"), ".browser-stand-in").toString()), "cookies.txt");
    }

    /** The cookies of the file whose date is still ahead, NAME to the cookie as it was set. */
    private static Map<String, String> kept() {
        Map<String, String> kept = new LinkedHashMap<>();
        try {
            if (Files.exists(jar())) {
                for (String cookie : Files.readAllLines(jar())) {
                    if (expires(cookie) > System.currentTimeMillis()) {
                        kept.put(pair(cookie)[0], cookie);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return kept;
    }

    /** NAME and VALUE of a cookie "NAME=VALUE; attributes". */
    private static String[] pair(String cookie) {
        String pair = cookie.split(";")[0];
        int eq = pair.indexOf('=');
        return new String[] {eq < 0 ? "" : pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()};
    }

    /**
     * The time of a cookie's "expires=Wdy, DD-Mon-YY HH:MM:SS GMT" attribute, or -1 where it has
     * none a browser can read: it is then a session cookie.
     */
    private static long expires(String cookie) {
        for (String attribute : cookie.split(";")) {
            String[] av = attribute.split("=", 2);
            if (av.length == 2 && av[0].trim().equalsIgnoreCase("expires")) {
                try {
                    return new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz", Locale.US).parse(av[1].trim()).getTime();
                } catch (ParseException e) {
                    return -1;
                }
            }
        }
        return -1;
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
