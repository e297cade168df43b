/*
 * Stand-in for the portal server, which cannot be had. It is a small working replacement for the
 * JSON API that com.peltatro.sdk.client.RestClient talks to: the JDK's HTTP server plus org.json,
 * with all state in memory, loaded at start from a seed file (system property "portal.seed",
 * default stubs/portal/seed.json). The endpoints live in Api.java.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.json.JSONException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Api api;
    /** The live state; every request works on it under its lock. */
    final JSONObject state;
    /** Uploaded (and seeded) file contents by server filename; state "files" holds their metadata. */
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final long tokenLifetimeMs;

    private PortalServer(int port, long tokenLifetimeSeconds, JSONObject seed) throws IOException, JSONException {
        this.tokenLifetimeMs = tokenLifetimeSeconds * 1000L;
        this.state = seed;
        loadFiles();
        this.api = new Api(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                PortalServer.this.handle(ex);
            }
        });
        server.start();
    }

    /** Starts a portal on 127.0.0.1 (port 0 = a free port), with freshly loaded seed state. */
    public static PortalServer start(int port, long tokenLifetimeSeconds) {
        String path = System.getProperty("portal.seed", "stubs/portal/seed.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject seed = new JSONObject(text);
            shiftDates(seed);
            return new PortalServer(port, tokenLifetimeSeconds, seed);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("portal: cannot start (seed " + path + ")", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live state object (users, tokens, visitors, calls, pushes, ...). Lock on it while reading. */
    public JSONObject state() {
        return state;
    }

    /** The bytes kept for an uploaded or seeded file, or null. */
    public byte[] file(String name) {
        synchronized (state) {
            return files.get(name);
        }
    }

    public static void main(String[] args) {
        int port = 8080;
        long lifetime = 3600;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--token-lifetime")) lifetime = Long.parseLong(args[i + 1]);
        }
        PortalServer p = start(port, lifetime);
        System.out.println("Portal stand-in serving http://127.0.0.1:" + p.getPort() + " (token lifetime " + lifetime + " s)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            Api.Req r = new Api.Req();
            r.path = ex.getRequestURI().getPath();
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            r.raw = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String auth = ex.getRequestHeaders().getFirst("X-Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7).trim();
            r.fileHeader = ex.getRequestHeaders().getFirst("file");
            Object out;
            synchronized (state) {
                out = api.dispatch(r);
            }
            if (out instanceof Api.Bytes) {
                Api.Bytes b = (Api.Bytes) out;
                send(ex, 200, b.type, b.data);
            } else {
                send(ex, r.status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            String err = "{\"success\":false,\"message\":" + JSONObject.quote("Server error: " + t) + "}";
            try {
                send(ex, 500, "application/json; charset=utf-8", err.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Decodes each value; a literal '+' that was not encoded (as in "+0800") is kept for dates by Api.parseDate. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    /** Finds the multipart part named "file": returns {filename, bytes} or null. */
    static Object[] multipartFile(byte[] body, String contentType) {
        if (contentType == null) return null;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return null;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length;
            if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
            int dataEnd = next < 0 ? body.length : next;
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (nm.find() && nm.group(1).equals("file")) {
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                String filename = fm.find() ? fm.group(1) : "";
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return new Object[]{filename, data};
            }
            pos = next < 0 ? -1 : next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- seed

    /** Seed "files" is {name: base64}; the bytes go to the file map and state keeps the metadata. */
    private void loadFiles() throws JSONException {
        JSONObject seeded = state.optJSONObject("files");
        JSONArray meta = new JSONArray();
        if (seeded != null) {
            Iterator<String> it = seeded.keys();
            while (it.hasNext()) {
                String name = it.next();
                byte[] data = Base64.getMimeDecoder().decode(seeded.getString(name));
                files.put(name, data);
                meta.put(new JSONObject().put("filename", name).put("size", data.length)
                        .put("content_type", imageType(data)).put("uploaded_by", ""));
            }
        }
        state.put("files", meta);
        String[] lists = {"users", "readers", "properties", "units", "roles", "categories", "services", "facilities",
                "ip_cameras", "visitors", "bookings", "bills", "recurring_bills", "announcements", "emergencies",
                "tokens", "calls", "pushes"};
        for (String l : lists) {
            if (!state.has(l)) state.put(l, new JSONArray());
        }
        if (!state.has("next_id")) state.put("next_id", 1000);
    }

    static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 11 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        if (d.length > 1 && d[0] == 'B' && d[1] == 'M') return "image/bmp";
        return "image/jpeg";
    }

    private static final Pattern REL = Pattern.compile("^@(?:d([-+]?\\d+)|y([-+]?\\d+)-(\\d\\d)-(\\d\\d))(?: (\\d\\d):(\\d\\d))?$");

    /**
     * Seed datetimes are relative to the day of loading: "@d-1 14:30" is yesterday at 14:30 local
     * time, "@y-1-06-01" is 1 June of last year at midnight. They become the portal's datetime
     * format, yyyy-MM-dd'T'HH:mm:ssZ (e.g. 2025-03-04T14:30:00+0800).
     */
    static void shiftDates(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> it = o.keys();
            java.util.List<String> keys = new java.util.ArrayList<String>();
            while (it.hasNext()) keys.add(it.next());
            for (String k : keys) {
                Object v = o.get(k);
                if (v instanceof String) {
                    String s = relative((String) v);
                    if (s != null) o.put(k, s);
                } else {
                    shiftDates(v);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) {
                    String s = relative((String) v);
                    if (s != null) a.put(i, s);
                } else {
                    shiftDates(v);
                }
            }
        }
    }

    private static String relative(String s) {
        Matcher m = REL.matcher(s);
        if (!m.matches()) return null;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (m.group(1) != null) {
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1).replace("+", "")));
        } else {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) + Integer.parseInt(m.group(2).replace("+", "")));
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, Integer.parseInt(m.group(3)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(4)));
        }
        c.set(Calendar.HOUR_OF_DAY, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
        c.set(Calendar.MINUTE, m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(c.getTime());
    }
}
