/*
 * Stand-in for the app's tracking server, for running and testing the client here; not the real
 * server. It answers the client's commands from a small data file (stubs/server/data.xml) and
 * keeps sessions, lock states and reports in memory.
 *
 * Run from the repository root:  java stubs/server/TrackingServer.java <port> [data file]
 * Port 0 picks a free port. It binds 127.0.0.1, prints "listening on <port>", then
 * "REQ <body>" for every POST. Commands: POST /appserver/AMS with <req sess=".." token="..">..</req>;
 * answers are <resp pack="true">PACKED</resp>, PACKED being the inner XML (UTF-8) deflated and
 * sent one byte per ISO-8859-1 character. GET /appserver/report/<id> serves report pages.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackingServer {

    static final String AMS_PATH = "/appserver/AMS";
    static final String REPORT_PATH = "/appserver/report/";
    static final String DEFAULT_DATA = "stubs/server/data.xml";

    static final long DAY = 24 * 60 * 60;
    static final int SPEED_LIMIT = 60;
    static final Set<String> COMMAND_TYPES = Set.of("SIGNAL_FLEX", "SIGNAL_FLEX3", "GLONASSGUARD", "GLONASSGUARDV2");
    static final Set<String> COMMAND_CODES = Set.of("2011", "2012");
    static final Set<String> REPORT_NAMES = Set.of("Motion", "SpeedControl", "Geofence", "Fuel");
    static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---------------------------------------------------------------- data model

    /** state is active, blocked or denied; root is null for users who cannot sign in. */
    record User(String login, String password, double balance, String currency, String state, Folder root) {}

    static final class Folder {
        int id;
        String name;
        Folder parent;
        final List<Folder> children = new ArrayList<>();
        final List<Unit> units = new ArrayList<>();
    }

    static final class Unit {
        int ident;
        String title;
        String type;
        String icon;
        String online;
        String tooltip;
        String speed;
        boolean ignition;
        boolean lock;
        Folder folder;
        final List<Point> points = new ArrayList<>();     // oldest first
        final List<Message> messages = new ArrayList<>();
        final List<Alert> alerts = new ArrayList<>();
    }

    /** A track point; a pause has no position (ll is null). */
    record Point(long time, String ll, int speed) {}

    /** A message of a unit; ll is null when it has no position. */
    record Message(long time, String name, String attrs, String ll) {}

    /** An alert of a unit; ll is null when it has no position. */
    record Alert(long time, String event, String ll, Unit unit) {}

    static final class Session {
        String id;
        User user;
        Folder current;
        String token;
    }

    /** The request cannot be understood; answered with HTTP 400. */
    static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- state

    final Map<String, User> users = new HashMap<>();
    final Map<Integer, Folder> folders = new HashMap<>();
    final Map<Integer, Unit> units = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> reports = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
    int port;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/server/TrackingServer.java <port> [data file]");
            System.exit(2);
        }
        TrackingServer server = new TrackingServer();
        server.load(new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        server.start(Integer.parseInt(args[0]));
    }

    void start(int requestedPort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        out.println("listening on " + port);
        out.flush();
    }

    // ---------------------------------------------------------------- data file

    void load(File file) throws Exception {
        Element root = newBuilder().parse(file).getDocumentElement();
        long now = System.currentTimeMillis() / 1000;
        for (Element e : children(root, "folder")) {
            loadFolder(e, null, now);
        }
        for (Element e : children(root, "user")) {
            Folder userRoot = e.hasAttribute("root") ? folders.get(Integer.parseInt(e.getAttribute("root"))) : null;
            users.put(e.getAttribute("login"), new User(e.getAttribute("login"), e.getAttribute("password"),
                    Double.parseDouble(e.getAttribute("balance")), e.getAttribute("currency"), e.getAttribute("state"), userRoot));
        }
    }

    void loadFolder(Element e, Folder parent, long now) {
        Folder folder = new Folder();
        folder.id = Integer.parseInt(e.getAttribute("id"));
        folder.name = e.getAttribute("name");
        folder.parent = parent;
        if (parent != null) {
            parent.children.add(folder);
        }
        folders.put(folder.id, folder);
        for (Element u : children(e, "unit")) {
            folder.units.add(loadUnit(u, folder, now));
        }
        for (Element f : children(e, "folder")) {
            loadFolder(f, folder, now);
        }
    }

    Unit loadUnit(Element e, Folder folder, long now) {
        Unit unit = new Unit();
        unit.ident = Integer.parseInt(e.getAttribute("ident"));
        unit.title = e.getAttribute("title");
        unit.type = e.getAttribute("type");
        unit.icon = e.getAttribute("icon");
        unit.online = e.getAttribute("online");
        unit.tooltip = e.getAttribute("tooltip");
        unit.speed = e.getAttribute("speed");
        unit.ignition = e.getAttribute("ignition").equals("on");
        unit.lock = e.getAttribute("lock").equals("on");
        unit.folder = folder;
        for (Element c : children(e, null)) {
            long time = now - Long.parseLong(c.getAttribute("ago"));
            String ll = c.hasAttribute("ll") ? c.getAttribute("ll") : null;
            switch (c.getTagName()) {
                case "p" -> unit.points.add(new Point(time, ll, Integer.parseInt(c.getAttribute("speed"))));
                case "pause" -> unit.points.add(new Point(time, null, 0));
                case "msg" -> unit.messages.add(new Message(time, c.getAttribute("name"), c.getAttribute("attrs"), ll));
                case "alert" -> unit.alerts.add(new Alert(time, c.getAttribute("event"), ll, unit));
                default -> throw new IllegalArgumentException("unknown element <" + c.getTagName() + "> in unit " + unit.ident);
            }
        }
        unit.points.sort(Comparator.comparingLong(Point::time));
        if (unit.points.stream().noneMatch(p -> p.ll() != null)) {
            throw new IllegalArgumentException("unit " + unit.ident + " has no position");
        }
        units.put(unit.ident, unit);
        return unit;
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (method.equals("POST")) {
                out.println("REQ " + body.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
                out.flush();
            }
            if (path.equals(AMS_PATH) && method.equals("POST")) {
                handleCommand(exchange, body);
            } else if (path.startsWith(REPORT_PATH) && method.equals("GET")) {
                handleReportPage(exchange, path.substring(REPORT_PATH.length()));
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", "server error\n".getBytes(UTF_8));
        } finally {
            exchange.close();
        }
    }

    void handleCommand(HttpExchange exchange, String body) throws IOException {
        String answer;
        try {
            Element req = parseRequest(body);
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer = command(req, host != null ? host : "127.0.0.1:" + port);
        } catch (BadRequest e) {
            send(exchange, 400, "text/plain; charset=UTF-8", ("bad request: " + e.getMessage() + "\n").getBytes(UTF_8));
            return;
        }
        send(exchange, 200, "text/xml; charset=ISO-8859-1", pack(answer).getBytes(ISO_8859_1));
    }

    void handleReportPage(HttpExchange exchange, String id) throws IOException {
        String page;
        synchronized (this) {
            page = reports.get(id);
        }
        if (page == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "no such report\n".getBytes(UTF_8));
        } else {
            send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The whole answer: the inner XML deflated and written one byte per ISO-8859-1 character. */
    static String pack(String inner) {
        Deflater deflater = new Deflater();
        deflater.setInput(inner.getBytes(UTF_8));
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return "<resp pack=\"true\">" + new String(packed.toByteArray(), ISO_8859_1) + "</resp>";
    }

    // ---------------------------------------------------------------- commands

    synchronized String command(Element req, String host) throws BadRequest {
        String cmd = text(req, "cmd", "");
        String sessionId = req.getAttribute("sess");
        String token = req.getAttribute("token");

        if (cmd.equals("LoginMobi")) {
            return login(text(req, "login", ""), text(req, "passw", ""), token);
        }
        if (cmd.equals("LogoutMobi")) {
            sessions.remove(sessionId);
            return "";
        }
        Session session = sessions.get(sessionId);
        if (session == null) {
            return error("invalid session");
        }
        session.token = token;
        return switch (cmd) {
            case "RefreshMobi" -> unitList(session, null);
            case "SearchMobi" -> unitList(session, text(req, "LABEL", ""));
            case "FolderMobi" -> folder(session, text(req, "action", ""), req);
            case "LatestMessagesMobi" -> messages(session, number(req, "IDENT"));
            case "TraceMobi" -> trace(session, number(req, "unit"), number(req, "from"), number(req, "to"));
            case "LatestAlertsMobi" -> alerts(session);
            case "CommandMobi" -> deviceCommand(session, number(req, "unit"), text(req, "code", ""));
            case "Report" -> report(session, req, host);
            default -> error("unknown command");
        };
    }

    String login(String login, String password, String token) {
        User user = users.get(login);
        if (user == null || !user.password().equals(password)) {
            return error("LOGIN");
        }
        if (user.state().equals("blocked")) {
            return error("BALANCE");
        }
        if (!user.state().equals("active") || user.root() == null) {
            return error("DENIED");
        }
        Session session = new Session();
        session.id = HexFormat.of().formatHex(randomBytes(16));
        session.user = user;
        session.current = user.root();
        session.token = token;
        sessions.put(session.id, session);
        return element("sess", session.id)
                + element("group", String.valueOf(user.root().id))
                + element("current", String.valueOf(user.root().id))
                + element("folder", "*")
                + needPayment(user);
    }

    /** Units of the current folder; with a label only those whose title contains it, ignoring case. */
    String unitList(Session session, String label) {
        StringBuilder xml = new StringBuilder();
        User user = session.user;
        xml.append(element("BALANCE", String.format(Locale.ROOT, "%.2f %s", user.balance(), user.currency())));
        xml.append(needPayment(user));
        for (Unit unit : session.current.units) {
            if (label == null || unit.title.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                xml.append(unitXml(unit));
            }
        }
        return xml.toString();
    }

    String unitXml(Unit unit) {
        List<Point> positions = unit.points.stream().filter(p -> p.ll() != null).toList();
        Point newest = positions.get(positions.size() - 1);
        List<String> footprint = positions.subList(Math.max(0, positions.size() - 4), positions.size())
                .stream().map(Point::ll).toList();
        return "<UNIT>"
                + element("ident", String.valueOf(unit.ident))
                + element("title", unit.title)
                + element("type", unit.type)
                + element("tooltip", unit.tooltip)
                + element("icon", unit.icon)
                + element("gpstime", String.valueOf(newest.time()))
                + element("latlon", newest.ll())
                + element("footprint", String.join(";", footprint))
                + element("online", unit.online)
                + (unit.lock ? "<lock/>" : "")
                + (unit.ignition ? "<ignition/>" : "")
                + (unit.speed.isEmpty() ? "" : element("speed", unit.speed + " km/h"))
                + "</UNIT>";
    }

    String folder(Session session, String action, Element req) throws BadRequest {
        if (action.equals("set")) {
            long id = number(req, "IDENT");
            if (id == -1) {
                if (session.current != session.user.root()) {
                    session.current = session.current.parent;
                }
            } else {
                Folder target = folders.get((int) id);
                if (target == null || id != target.id || !inTree(target, session.user.root())) {
                    return error("no such folder");
                }
                session.current = target;
            }
        } else if (!action.equals("getlist")) {
            return error("unknown command");
        }
        Folder current = session.current;
        StringBuilder xml = new StringBuilder();
        xml.append(element("CURENT_FOLDER_ID", String.valueOf(current.id)));
        xml.append(element("CURENT_FOLDER_NAME", current == session.user.root() ? "*" : current.name));
        for (Folder child : current.children) {
            xml.append("<FOLDER id=\"").append(child.id).append("\">").append(escape(child.name)).append("</FOLDER>");
        }
        return xml.toString();
    }

    String messages(Session session, long ident) {
        Unit unit = userUnit(session, ident);
        if (unit == null) {
            return error("no such unit");
        }
        List<Message> recent = unit.messages.stream().filter(m -> isRecent(m.time()))
                .sorted(Comparator.comparingLong(Message::time).reversed()).toList();
        StringBuilder xml = new StringBuilder();
        for (Message message : recent) {
            xml.append("<EVT t=\"").append(message.time())
                    .append("\" l=\"").append(message.ll() != null ? escape(message.ll()) : "").append("\">")
                    .append(element("E", message.name()))
                    .append(element("P", message.attrs()))
                    .append("</EVT>");
        }
        return xml.toString();
    }

    String trace(Session session, long ident, long from, long to) {
        Unit unit = userUnit(session, ident);
        if (unit == null) {
            return error("no such unit");
        }
        List<String> entries = new ArrayList<>();
        for (Point point : unit.points) {
            if (from <= point.time() * 1000 && point.time() * 1000 <= to) {
                entries.add((point.ll() != null ? point.ll() : "0,P") + "," + point.time());
            }
        }
        return element("TRACE", String.join(";", entries));
    }

    String alerts(Session session) {
        List<Unit> tree = new ArrayList<>();
        collectUnits(session.user.root(), tree);
        List<Alert> recent = tree.stream().flatMap(unit -> unit.alerts.stream()).filter(a -> isRecent(a.time()))
                .sorted(Comparator.comparingLong(Alert::time).reversed()).toList();
        StringBuilder xml = new StringBuilder();
        for (Alert alert : recent) {
            xml.append("<ALTE t=\"").append(alert.time())
                    .append("\" l=\"").append(alert.ll() != null ? escape(alert.ll()) : "*").append("\">")
                    .append(element("U", alert.unit().title))
                    .append(element("E", alert.event()))
                    .append("</ALTE>");
        }
        return xml.toString();
    }

    /** 2011 locks the engine, 2012 unlocks it; only some device types take commands. */
    String deviceCommand(Session session, long ident, String code) {
        Unit unit = userUnit(session, ident);
        if (unit == null || !COMMAND_TYPES.contains(unit.type) || !COMMAND_CODES.contains(code)) {
            return element("SENT", "NO");
        }
        unit.lock = code.equals("2011");
        return element("SENT", "OK");
    }

    String report(Session session, Element req, String host) throws BadRequest {
        String name = text(req, "reportname", "");
        Unit unit = userUnit(session, number(req, "unit"));
        long from = number(req, "from");
        long to = number(req, "to");
        if (!REPORT_NAMES.contains(name) || unit == null) {
            return "";
        }
        List<Point> points = unit.points.stream()
                .filter(p -> p.ll() != null && from <= p.time() * 1000 && p.time() * 1000 <= to).toList();
        if (points.isEmpty()) {
            return "";
        }
        String id = HexFormat.of().formatHex(randomBytes(8));
        reports.put(id, reportPage(name, unit, points, zone(text(req, "offset", "0"))));
        return element("result", "http://" + host + REPORT_PATH + id);
    }

    /** The client sends its UTC offset in milliseconds; times in the page use it. */
    static ZoneOffset zone(String offset) {
        try {
            return ZoneOffset.ofTotalSeconds((int) (Long.parseLong(offset) / 1000));
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    static String reportPage(String name, Unit unit, List<Point> points, ZoneOffset zone) {
        boolean speedControl = name.equals("SpeedControl");
        String title = escape(name + ": " + unit.title);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(title).append("</title></head>\n");
        html.append("<body><h1>").append(title).append("</h1>\n");
        html.append("<p>").append(formatTime(points.get(0).time(), zone)).append(" - ")
                .append(formatTime(points.get(points.size() - 1).time(), zone)).append(" (UTC").append(zone.getTotalSeconds() == 0 ? "" : zone.getId()).append(")</p>\n");
        if (speedControl) {
            html.append("<p>Speed limit: ").append(SPEED_LIMIT).append(" km/h</p>\n");
        }
        html.append("<table border=\"1\">\n<tr><th>Time</th><th>Position</th><th>Speed, km/h</th>");
        html.append(speedControl ? "<th>Over limit</th></tr>\n" : "</tr>\n");
        for (Point point : points) {
            boolean over = point.speed() > SPEED_LIMIT;
            html.append(speedControl && over ? "<tr class=\"over\">" : "<tr>")
                    .append("<td>").append(formatTime(point.time(), zone)).append("</td>")
                    .append("<td>").append(escape(point.ll())).append("</td>")
                    .append("<td>").append(point.speed()).append("</td>");
            if (speedControl) {
                html.append("<td>").append(over ? "OVER" : "").append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table></body></html>\n");
        return html.toString();
    }

    static String formatTime(long epochSeconds, ZoneOffset zone) {
        return TIME_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atOffset(zone));
    }

    // ---------------------------------------------------------------- helpers

    /** The unit with this ident if it lies in the session user's folder tree, else null. */
    Unit userUnit(Session session, long ident) {
        Unit unit = units.get((int) ident);
        if (unit == null || unit.ident != ident || !inTree(unit.folder, session.user.root())) {
            return null;
        }
        return unit;
    }

    static boolean inTree(Folder folder, Folder root) {
        for (Folder f = folder; f != null; f = f.parent) {
            if (f == root) {
                return true;
            }
        }
        return false;
    }

    static void collectUnits(Folder folder, List<Unit> result) {
        result.addAll(folder.units);
        for (Folder child : folder.children) {
            collectUnits(child, result);
        }
    }

    static boolean isRecent(long time) {
        return time >= System.currentTimeMillis() / 1000 - DAY;
    }

    static String needPayment(User user) {
        return user.balance() < 0 ? "<NEEDPAYMENT/>" : "";
    }

    static String error(String text) {
        return element("error", text);
    }

    static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    // ---------------------------------------------------------------- request XML

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());   // fail on errors without printing them
        return builder;
    }

    static Element parseRequest(String body) throws BadRequest {
        Element req;
        try {
            req = newBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception e) {
            throw new BadRequest("malformed XML");
        }
        if (!req.getTagName().equals("req")) {
            throw new BadRequest("root element is not <req>");
        }
        return req;
    }

    /** Element children of parent, all of them or only those with the given name. */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || e.getTagName().equals(name))) {
                result.add(e);
            }
        }
        return result;
    }

    static String text(Element parent, String name, String fallback) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? fallback : found.get(0).getTextContent();
    }

    static long number(Element parent, String name) throws BadRequest {
        String value = text(parent, name, null);
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            throw new BadRequest("<" + name + "> is not a number");
        }
    }
}
