// Stand-in for the weather services that the app fetches (forecast, alerts, observations,
// geocoding, radar and satellite images, storm feeds), which can't be reached from here: a
// small HTTP server on 127.0.0.1 that answers from data through rules. A rule matches a piece
// of the URL that the app writes in plain text, or the end of the URL, or the app class that
// opened the connection (Redirect names it); the first rule added that matches answers.
// Anything else gets 404 and one log line naming the opener.
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class WeatherService implements Closeable {
    private static final long ROUND_TRIP_MILLIS = 100;
    private final HttpServer server;
    private final List<Rule> rules = new CopyOnWriteArrayList<>();

    private record Rule(boolean byOpener, String piece, Supplier<byte[]> body) {
        /** A piece that ends in $ matches the end of the URL only. */
        boolean matches(String url, String opener) {
            return byOpener ? opener.equals(piece)
                    : piece.endsWith("$") ? url.endsWith(piece.substring(0, piece.length() - 1)) : url.contains(piece);
        }
    }

    /** Starts the server on a free port of 127.0.0.1 and points the app's connections at it. */
    public WeatherService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Redirect.install();
        System.setProperty(Redirect.PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    /** Answers URLs that hold this piece. */
    public WeatherService answer(String urlPiece, String body) {
        return answer(urlPiece, body.getBytes(StandardCharsets.UTF_8));
    }

    public WeatherService answer(String urlPiece, byte[] body) {
        rules.add(new Rule(false, urlPiece, () -> body));
        return this;
    }

    /**
     * Answers connections that this app class opened (its name without the package); with
     * several bodies, one after another in turn (the app asks for addresses that it hides in
     * a fixed order, such as the three basins' storm feeds).
     */
    public WeatherService answerOpener(String className, byte[]... bodies) {
        AtomicInteger turn = new AtomicInteger();
        rules.add(new Rule(true, className, () -> bodies[turn.getAndIncrement() % bodies.length]));
        return this;
    }

    /**
     * Loads rules from a text file, one a line: "url PIECE FILE" or "opener CLASS FILE[,FILE...]"
     * (several answer in turn), FILE relative to the rules file, "png:RRGGBB" for an image made
     * now, "zip:ENTRY+ENTRY..." for an archive or "gzip:FILE" for that file compressed now; #
     * starts a comment. {today:PATTERN} in a rule or a file is today's date in that pattern.
     */
    public WeatherService load(Path rulesFile) throws IOException {
        for (String line : Files.readAllLines(rulesFile)) {
            String[] words = line.trim().startsWith("#") ? new String[0] : today(line).trim().split("\\s+");
            if (words.length == 3) {
                String[] files = words[2].split(",");
                byte[][] bodies = new byte[files.length][];
                for (int i = 0; i < files.length; i++) {
                    bodies[i] = files[i].startsWith("png:") ? png(0xA0000000 | Integer.parseInt(files[i].substring(4), 16))
                            : files[i].startsWith("zip:") ? zip(rulesFile, files[i].substring(4).split("\\+"))
                            : files[i].startsWith("gzip:") ? gzip(read(rulesFile.resolveSibling(files[i].substring(5))))
                            : read(rulesFile.resolveSibling(files[i]));
                }
                if (words[0].equals("opener")) {
                    answerOpener(words[1], bodies);
                } else {
                    answer(words[1], bodies[0]);
                }
            }
        }
        return this;
    }

    /**
     * An archive of these entries, each "NAME=FILE" or "FILE" (named so): a .shp or .dbf entry
     * made from its text (Shapes), any other the file itself.
     */
    private static byte[] zip(Path rulesFile, String[] entries) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String entry : entries) {
            int equals = entry.indexOf('=');
            String file = entry.substring(equals + 1), name = equals < 0 ? file : entry.substring(0, equals);
            byte[] data = read(rulesFile.resolveSibling(file));
            String text = new String(data, StandardCharsets.UTF_8);
            files.put(name, name.endsWith(".shp") ? Shapes.shp(text) : name.endsWith(".dbf") ? Shapes.dbf(text) : data);
        }
        return zip(files);
    }

    /** The data gzip-compressed (a gzipped download). */
    public static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A zip archive (kmz, shapefile archive) of these entries, in their order. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A 64 x 64 PNG, transparent but for a disc of this colour (ARGB). */
    public static byte[] png(int argb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                if ((x - 32) * (x - 32) + (y - 32) * (y - 32) < 28 * 28) {
                    image.setRGB(x, y, argb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The text with each {today:PATTERN} replaced by today's date in that pattern. */
    private static String today(String text) {
        return Pattern.compile("\\{today:([^}]+)}").matcher(text)
                .replaceAll(date -> LocalDate.now().format(DateTimeFormatter.ofPattern(date.group(1))));
    }

    private static byte[] read(Path file) {
        try {
            return today(Files.readString(file)).getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // A network's round trip: the app's screens show their progress before the answer.
            Thread.sleep(ROUND_TRIP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String url = exchange.getRequestURI().toString();
        String opener = String.valueOf(exchange.getRequestHeaders().getFirst(Redirect.OPENER));
        byte[] body = null;
        for (Rule rule : rules) {
            if (rule.matches(url, opener)) {
                body = rule.body().get();
                break;
            }
        }
        if (body == null) {
            System.err.println("weather service: 404 for a request opened by " + opener);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length);
        if (!head && body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(Redirect.PROPERTY);
    }
}
