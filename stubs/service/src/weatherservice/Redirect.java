// Part of the weather-service stand-in (see README): the setting that points every http and
// https connection of the app at the stand-in. Once installed, the system property
// weather.service ("host:port") sends each request there through an HTTP proxy hop, so the
// stand-in sees the whole URL; https requests go there as plain http. A header names the app
// class that opened the connection. Without the property, connections go out as usual.
package weatherservice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Redirect extends URLStreamHandler {
    public static final String PROPERTY = "weather.service";
    static final String OPENER = "X-Opener";
    private static final String APP = "com.dalroria.android.weather.";
    private final URL http, https;

    private Redirect(URL http, URL https) {
        this.http = http;
        this.https = https;
    }

    /** Installs the handler for http and https once in this JVM. */
    public static synchronized void install() {
        try {
            Redirect handler = new Redirect(new URL("http://localhost/"), new URL("https://localhost/"));
            URL.setURLStreamHandlerFactory(p -> p.equals("http") || p.equals("https") ? handler : null);
        } catch (Error | IOException alreadyInstalled) {
            // one factory a JVM: the first one installed stays, and it reads the property anew
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String address = System.getProperty(PROPERTY);
        String spec = url.toExternalForm();
        if (address == null) {
            return new URL(url.getProtocol().equals("https") ? https : http, spec).openConnection();
        }
        URL plain = new URL(http, "http" + spec.substring(url.getProtocol().length()));
        int colon = address.lastIndexOf(':');
        Proxy service = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
        HttpURLConnection connection = (HttpURLConnection) plain.openConnection(service);
        connection.setRequestProperty(OPENER, opener());
        return connection;
    }

    /** The app class nearest to the call on the stack, without its package. */
    private static String opener() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().startsWith(APP)) {
                return frame.getClassName().substring(APP.length());
            }
        }
        return "";
    }
}
