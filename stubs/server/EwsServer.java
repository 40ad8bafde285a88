/*
 * Plain stand-in for the app's backend: the web server DOMAIN (static XML and images, two .aspx
 * endpoints), the OData data service SERVICE_IP (/ODSEWS2018NEW/MyDataService.svc) and the CCTV
 * snapshot host of URL_PATH_CCTV, none of which exists here. One JDK-only server plays all three,
 * over whatever files its data folder holds:
 *   www/            static files at their URL paths (/xmldata.xml, /images/Kegiatan/..., /cctv/<ip>.jpg, ...)
 *   odata/<SET>.json one JSON array of row objects per entity set; the key is each row's first property
 *   outbox/         the mails SendMailLaporan.aspx would send, one text file each
 * Run: java stubs/server/EwsServer.java [port] [data folder]   (defaults 18080, stubs/server/data)
 * It binds 127.0.0.1 only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the backend by answering every request from a local data folder: OData paths read
 * and rewrite JSON files under odata/, the upload endpoint saves the one file part, the mail
 * endpoint writes a text file into outbox/ instead of sending mail, and any other path is served
 * as a static file under www/. Unlike a real OData service it has no metadata, so each entity
 * set's key is taken to be the first property of its first row.
 */
public class EwsServer {
    static final String SVC = "/ODSEWS2018NEW/MyDataService.svc/";
    static final String OFFICE_MAIL = "contact1@instansi.example"; // first office address in ContactFragment
    static Path data, www;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
        www = data.resolve("www");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", EwsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("EwsServer on http://127.0.0.1:" + port + "/ serving " + data);
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.startsWith(SVC)) odata(x, path.substring(SVC.length()), q);
            else if (path.equalsIgnoreCase("/images_mobile/UploadMobile.aspx") && x.getRequestMethod().equals("POST")) upload(x);
            else if (path.equalsIgnoreCase("/monitoring/SendMailLaporan.aspx")) mail(x, q.get("id"));
            else file(x, www.resolve(path.substring(1)).normalize());
        } catch (RuntimeException e) {
            send(x, 400, "text/plain", "Bad request: " + e);
        } finally {
            x.close();
        }
    }

    // OkHttp sends spaces as %20 and leaves '+' as it is, so '+' is kept literal here.
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
        }
        return q;
    }

    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void file(HttpExchange x, Path f) throws IOException {
        if (!f.startsWith(www) || !Files.isRegularFile(f)) {
            send(x, 404, "text/plain", "Not found");
            return;
        }
        String n = f.getFileName().toString().toLowerCase();
        String type = n.endsWith(".xml") ? "text/xml; charset=utf-8" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(x, 200, type, Files.readAllBytes(f));
    }

    /** GET SET, SET/ or SET(key) with $filter, $orderby, $select ($format is ignored); POST SET appends a row. */
    @SuppressWarnings("unchecked")
    static synchronized void odata(HttpExchange x, String rest, Map<String, String> q) throws IOException {
        Matcher m = Pattern.compile("(\\w+)(?:\\((.*)\\))?/?").matcher(rest);
        Path f = m.matches() ? data.resolve("odata").resolve(m.group(1) + ".json") : null;
        if (f == null || !Files.isRegularFile(f)) {
            send(x, 404, "text/plain", "Unknown entity set");
            return;
        }
        List<Object> rows = (List<Object>) new Json(Files.readString(f)).value();
        String keyCol = rows.isEmpty() ? null : ((Map<String, Object>) rows.get(0)).keySet().iterator().next();
        if (x.getRequestMethod().equals("POST")) {
            Map<String, Object> sent = (Map<String, Object>) new Json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            // An empty set names no key column, so its first row is stored as sent.
            Map<String, Object> row = new LinkedHashMap<>();
            if (keyCol != null && !sent.containsKey(keyCol)) {
                long max = 0;
                for (Object r : rows) max = Math.max(max, num(((Map<String, Object>) r).get(keyCol)).longValue());
                row.put(keyCol, max + 1);
            }
            row.putAll(sent);
            rows.add(row);
            StringJoiner out = new StringJoiner(",\n", "[\n", "\n]\n");
            for (Object r : rows) out.add(json(r));
            Files.writeString(f, out.toString());
            send(x, 201, "application/json; charset=utf-8", "{\"d\":" + json(row) + "}");
            return;
        }
        if (m.group(2) != null) {
            Object key = literal(m.group(2).trim());
            for (Object r : rows) {
                if (keyCol != null && cmp(((Map<String, Object>) r).get(keyCol), key) == 0) {
                    send(x, 200, "application/json; charset=utf-8", "{\"d\":" + json(select((Map<String, Object>) r, q.get("$select"))) + "}");
                    return;
                }
            }
            send(x, 404, "text/plain", "Unknown key");
            return;
        }
        List<Object> result = new ArrayList<>();
        String filter = q.get("$filter");
        for (Object r : rows) if (filter == null || matches((Map<String, Object>) r, filter)) result.add(r);
        // OData lets $orderby list several comma-separated columns, each with its own direction.
        // Here only the first column is read, with an optional desc after it, so "A desc,B" sorts
        // by a column named "A".
        String order = q.get("$orderby");
        if (order != null) {
            final String[] o = order.trim().split("\\s+");
            Comparator<Object> c = (a, b) -> cmp(((Map<String, Object>) a).get(o[0]), ((Map<String, Object>) b).get(o[0]));
            result.sort(o.length > 1 && o[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        for (int i = 0; i < result.size(); i++) result.set(i, select((Map<String, Object>) result.get(i), q.get("$select")));
        send(x, 200, "application/json; charset=utf-8", "{\"d\":" + json(result) + "}");
    }

    /** Clauses "COL eq value" or "COL gt value", joined by "and"; keywords in any case. */
    static boolean matches(Map<String, Object> row, String filter) {
        for (String clause : filter.trim().split("(?i)\\s+and\\s+")) {
            // OData defines more filter operators, such as ne, lt, ge and le, plus or, not and
            // functions. This stub understands only eq and gt joined by and. Any other clause
            // throws IllegalArgumentException, which handle answers with a 400 response.
            Matcher m = Pattern.compile("(?i)(\\w+)\\s+(eq|gt)\\s+(.+)").matcher(clause.trim());
            if (!m.matches()) throw new IllegalArgumentException("filter " + clause);
            int c = cmp(row.get(m.group(1)), literal(m.group(3).trim()));
            if (m.group(2).equalsIgnoreCase("eq") ? c != 0 : c <= 0) return false;
        }
        return true;
    }

    /**
     * 'text' -> text; datetime'yyyy-MM-ddTHH:mm:ss' -> epoch millis, read in the JVM default time zone,
     * as the app formats it with SimpleDateFormat in the device's default zone; anything else as it is.
     */
    static Object literal(String s) {
        try {
            // OData datetime literals may omit seconds or carry fractional seconds. This stub
            // parses only the exact yyyy-MM-ddTHH:mm:ss form and reads it in the JVM's default
            // time zone. Any other form throws ParseException, which is rethrown and answered with
            // a 400 response.
            if (s.regionMatches(true, 0, "datetime'", 0, 9) && s.endsWith("'"))
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s.substring(9, s.length() - 1)).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return s.length() > 1 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1).replace("''", "'") : s;
    }

    /** Numbers, numeric text and "/Date(millis)/" compare by value, the rest as text. */
    static int cmp(Object a, Object b) {
        Double x = num(a), y = num(b);
        return x != null && y != null ? Double.compare(x, y) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    static Double num(Object v) {
        String s = String.valueOf(v);
        if (s.startsWith("/Date(") && s.endsWith(")/")) s = s.substring(6, s.length() - 2);
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> select(Map<String, Object> row, String cols) {
        if (cols == null) return row;
        Map<String, Object> r = new LinkedHashMap<>();
        for (String c : cols.split(",")) r.put(c.trim(), row.get(c.trim()));
        return r;
    }

    /** multipart/form-data with one file part; saved under www/images_mobile/laporan_masy/. */
    static void upload(HttpExchange x) throws IOException {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            send(x, 400, "text/plain", "Not multipart");
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the round trip.
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find() || m.group(1).isEmpty()) continue;
            String name = Paths.get(m.group(1).replace('\\', '/')).getFileName().toString();
            String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Path dir = www.resolve("images_mobile/laporan_masy");
            Files.createDirectories(dir);
            Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
            send(x, 200, "text/plain; charset=utf-8", name);
            return;
        }
        send(x, 400, "text/plain", "No file part");
    }

    /** Writes the mail about report id to the office into outbox/ instead of sending it. */
    @SuppressWarnings("unchecked")
    static synchronized void mail(HttpExchange x, String id) throws IOException {
        Path f = data.resolve("odata/T_LAPORAN_MASYARAKAT.json");
        List<Object> rows = Files.isRegularFile(f) ? (List<Object>) new Json(Files.readString(f)).value() : new ArrayList<>();
        for (Object o : rows) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (id == null || cmp(r.values().iterator().next(), id) != 0) continue;
            Path out = data.resolve("outbox/laporan_" + id + "_" + System.currentTimeMillis() + ".txt");
            Files.createDirectories(out.getParent());
            Files.writeString(out, "To: " + OFFICE_MAIL + "\nSubject: Laporan Masyarakat #" + id
                    + "\n\nPelapor: " + r.get("NAME") + "\nLaporan:\n" + r.get("REPORT_DESC")
                    + "\nFoto: " + r.get("PHOTO") + "\n");
            send(x, 200, "text/plain; charset=utf-8", "OK");
            return;
        }
        send(x, 404, "text/plain", "Unknown report");
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
    }

    static String json(Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            if (map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
            else for (Object o : (List<?>) v) j.add(json(o));
            return j.toString();
        }
        if (!(v instanceof String)) return String.valueOf(v); // numbers, booleans, null
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects keep their key order (LinkedHashMap). */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                ws();
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        ws();
                        if (c == '{') {
                            String k = str();
                            ws();
                            if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                            map.put(k, value());
                        } else list.add(value());
                        ws();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (c == '{' ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + i);
                }
                return c == '{' ? map : list;
            }
            if (c == '"') return str();
            int j = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(j, i);
            return t.equals("null") ? null : t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE
                    : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        String str() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
