// Stand-in for the TextOne chat server, which can't be had here: a small in-memory XMPP server
// speaking the wire forms the app and its client library use, plus the recovery HTTP side.
package net.jallelio.textone.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * XMPP over TLS (default port 5223) and HTTP (default 5280), all state in memory. System
 * properties: textone.keystore (default target/stand-in-server.jks, password changeit) and
 * textone.domain (default text-one.com).
 */
public final class ChatServer {
    static final String PEOPLE = "people.messaging.example";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private static final class Account {
        String password;
        final Map<String, String> roster = new LinkedHashMap<>(); // bare JID -> name (may be null)
        String email;
        boolean confirmed;
        final List<String> queue = new ArrayList<>(); // stanzas with their delay stamp

        Account(String password) {
            this.password = password;
        }
    }

    private static final class Session {
        final String user;
        final String full;
        String sid;
        Conn conn; // null while detached
        boolean carbons;
        int minutes; // how long it waits detached (p1:push), 0 = not at all
        long expires;

        Session(String user, String full) {
            this.user = user;
            this.full = full;
        }
    }

    private final String domain;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(); // by full JID
    private final Set<Socket> sockets = new HashSet<>();
    private ServerSocket xmpp;
    private ServerSocket http;

    private ChatServer(String domain) {
        this.domain = domain;
    }

    /** Starts both listeners (port 0 picks a free port) on daemon threads. */
    public static ChatServer start(int xmppPort, int httpPort) throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        String path = System.getProperty("textone.keystore", "target/stand-in-server.jks");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(path), password), password); // JKS or PKCS12
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ChatServer server = new ChatServer(System.getProperty("textone.domain", "text-one.com"));
        server.xmpp = bind(tls.getServerSocketFactory().createServerSocket(), xmppPort);
        server.http = bind(new ServerSocket(), httpPort);
        server.listen(server.xmpp, s -> server.new Conn(s).run());
        server.listen(server.http, server::http);
        return server;
    }

    public int xmppPort() {
        return xmpp.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    /** Closes the listeners and every connection. */
    public void stop() {
        List<Closeable> all;
        synchronized (this) {
            all = new ArrayList<>(sockets);
        }
        all.add(xmpp);
        all.add(http);
        for (Closeable s : all) {
            close(s);
        }
    }

    /** Arguments: [xmppPort [httpPort]], default 5223 5280. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int xmppPort = args.length > 0 ? Integer.parseInt(args[0]) : 5223;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5280;
        ChatServer server = start(xmppPort, httpPort);
        System.err.println("TextOne stand-in server: XMPP/TLS on " + server.xmppPort()
                + ", HTTP on " + server.httpPort() + ", domain " + server.domain);
        Thread.currentThread().join();
    }

    private static ServerSocket bind(ServerSocket socket, int port) throws IOException {
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }

    private void listen(ServerSocket listener, Consumer<Socket> handler) {
        daemon(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    synchronized (this) {
                        sockets.add(s);
                    }
                    daemon(() -> {
                        handler.accept(s);
                        close(s);
                        synchronized (this) {
                            sockets.remove(s);
                        }
                    });
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static String newId() {
        return Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36);
    }

    /** Writes " key='value'", or nothing when value is null. */
    private static String attr(String key, String value) {
        return value == null ? "" : " " + key + "='" + Element.escape(value) + "'";
    }

    private static String error(int code) {
        String type = code == 403 ? "auth" : code == 400 ? "modify" : "cancel";
        String condition = switch (code) {
            case 403 -> "forbidden";
            case 404 -> "item-not-found";
            case 409 -> "conflict";
            case 400 -> "bad-request";
            default -> "feature-not-implemented";
        };
        return "<error code='" + code + "' type='" + type + "'><" + condition + " xmlns='" + STANZAS + "'/></error>";
    }

    /** The lower-cased local part of a JID of this domain, or null. */
    private String user(String jid) {
        int at = jid.indexOf('@');
        if (at < 0) {
            return null;
        }
        String host = jid.substring(at + 1).split("/", 2)[0];
        return host.equalsIgnoreCase(domain) ? jid.substring(0, at).toLowerCase() : null;
    }

    /** The session of a full JID (local part in any case), or null; null for a bare JID. */
    private Session sessionOf(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : sessions.get(user(jid) + "@" + domain + jid.substring(slash));
    }

    /** The user's sessions that have a stream. */
    private List<Session> live(String user) {
        List<Session> live = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.user.equals(user) && s.conn != null) {
                live.add(s);
            }
        }
        return live;
    }

    /** Sends a stanza to each live session of the user (or the full JID's), else queues it. */
    private void deliver(Element stanza, String to) {
        String user = user(to);
        Session exact = sessionOf(to);
        List<Session> targets = exact != null && exact.conn != null ? List.of(exact) : live(user);
        for (Session s : targets) {
            s.conn.send(stanza.toXML());
        }
        if (targets.isEmpty()) {
            String stamp = STAMP.format(Instant.now());
            accounts.get(user).queue.add(stanza.toXML("<x xmlns='jabber:x:delay' from='" + domain + "' stamp='" + stamp + "'/>"));
        }
    }

    /** Answers GET /recover/<jid> and GET /confirm/<jid>. */
    private void http(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                // headers are not used
            }
            byte[] bytes = mail(path).getBytes(UTF_8);
            socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException ignored) {
            // client went away
        }
    }

    /** path is /recover/<jid> or /confirm/<jid>. */
    private synchronized String mail(String path) {
        String jid = path.substring(path.indexOf('/', 1) + 1);
        Account account = accounts.get(user(jid));
        if (account == null) {
            return "forbidden";
        }
        if (account.email == null) {
            return "0";
        }
        if (path.startsWith("/confirm/")) {
            account.confirmed = true;
        } else {
            System.err.println("TextOne stand-in server: recovery mail to " + account.email
                    + ": password recovery requested for " + user(jid) + "@" + domain);
        }
        return "1";
    }

    /** One client stream, read on its own thread; stanzas are handled under the server's lock. */
    private final class Conn {
        final Socket socket;
        Writer out;
        String sid;
        Session session;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void run() {
            boolean ended = false;
            try {
                out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8));
                Element.Parser parser = new Element.Parser(new InputStreamReader(socket.getInputStream(), UTF_8));
                for (Element e = parser.next(); e != null; e = parser.next()) {
                    synchronized (ChatServer.this) {
                        handle(e);
                    }
                }
                ended = true;
            } catch (IOException closed) {
                // socket closed without </stream:stream>
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (ChatServer.this) {
                if (ended) {
                    send("</stream:stream>");
                }
                if (session != null && session.conn == this) {
                    if (!ended && session.minutes > 0) {
                        session.conn = null; // detached, waiting for a rebind
                        session.expires = System.currentTimeMillis() + session.minutes * 60_000L;
                    } else {
                        sessions.remove(session.full);
                    }
                }
            }
        }

        void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close(socket); // the reading thread sees it and ends
            }
        }

        /** Ends this stream's hold on its session (another stream takes it over). */
        void drop() {
            session = null;
            close(socket);
        }

        void handle(Element e) {
            long now = System.currentTimeMillis();
            sessions.values().removeIf(s -> s.conn == null && s.expires < now);
            switch (e.name) {
                case "stream:stream" -> {
                    sid = newId();
                    send("<?xml version='1.0'?><stream:stream from='" + domain + "' id='" + sid
                            + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
                            + "<stream:features><register xmlns='http://jabber.org/features/iq-register'/>"
                            + "<auth xmlns='http://jabber.org/features/iq-auth'/><rebind xmlns='p1:rebind'/></stream:features>");
                }
                case "iq" -> iq(e);
                case "message" -> message(e);
                case "rebind" -> rebind(e);
                default -> { } // presence and the rest: ignored
            }
        }

        void result(String id, String from, String query) {
            String head = "<iq type='result'" + attr("id", id) + attr("from", from)
                    + attr("to", session == null ? null : session.full);
            send(query == null ? head + "/>" : head + ">" + query + "</iq>");
        }

        void fail(String id, String from, int code) {
            send("<iq type='error'" + attr("id", id) + attr("from", from) + ">" + error(code) + "</iq>");
        }

        void iq(Element e) {
            String id = e.attr("id");
            String type = e.attr("type");
            if (!"get".equals(type) && !"set".equals(type)) {
                return; // results and errors (roster push answers...) are just accepted
            }
            boolean set = type.equals("set");
            Element q = e.child(null);
            String ns = q.attr("xmlns");
            if (session == null) { // before auth: only registration and auth
                switch (ns) {
                    case "jabber:iq:register" -> create(id, q);
                    case "jabber:iq:auth" -> auth(id, q);
                    default -> fail(id, domain, 403);
                }
                return;
            }
            Account account = accounts.get(session.user);
            if (account == null) {
                fail(id, domain, 404); // account removed under this stream
                return;
            }
            switch (ns) {
                case "jabber:iq:register" -> register(id, q, account);
                case "jabber:iq:roster" -> roster(id, set, q, account);
                case "p1:text-one:people" -> people(id, set, q, account);
                case "urn:xmpp:ping" -> result(id, domain, null);
                case "http://jabber.org/protocol/disco#info" -> result(id, domain,
                        "<query xmlns='http://jabber.org/protocol/disco#info'>"
                        + "<identity category='server' type='im' name='TextOne stand-in'/>"
                        + "<feature var='urn:xmpp:ping'/><feature var='jabber:iq:register'/>"
                        + "<feature var='jabber:iq:roster'/><feature var='urn:xmpp:receipts'/>"
                        + "<feature var='urn:xmpp:carbons:0'/><feature var='p1:push'/><feature var='p1:rebind'/></query>");
                case "p1:push" -> {
                    session.minutes = Integer.parseInt(q.child("session").attr("duration"));
                    result(id, domain, null);
                }
                case "urn:xmpp:carbons:0" -> { // the app only enables them
                    session.carbons = true;
                    result(id, domain, null);
                }
                default -> fail(id, domain, 501);
            }
        }

        /** Creates an account (unauthenticated stream); the stream stays unauthenticated. */
        void create(String id, Element q) {
            String user = q.childText("username").toLowerCase();
            if (accounts.containsKey(user)) {
                fail(id, domain, 409);
            } else {
                accounts.put(user, new Account(q.childText("password")));
                result(id, domain, null);
            }
        }

        /** Removes the account, or changes its password. */
        void register(String id, Element q, Account account) {
            if (q.child("remove") != null) {
                accounts.remove(session.user); // roster, email and queue go with it
            } else {
                account.password = q.childText("password");
            }
            result(id, domain, null);
        }

        void auth(String id, Element q) {
            String user = q.childText("username").toLowerCase();
            Account account = accounts.get(user);
            if (account == null || !account.password.equals(q.childText("password"))) {
                fail(id, null, 403);
                return;
            }
            String full = user + "@" + domain + "/" + q.childText("resource");
            Session old = sessions.remove(full);
            if (old != null && old.conn != null) {
                old.conn.drop(); // the new login replaces it
            }
            session = new Session(user, full);
            session.sid = sid;
            session.conn = this;
            sessions.put(full, session);
            result(id, null, null);
            flush(account);
            if (account.email != null && !account.confirmed) {
                send("<iq id='" + newId() + "' type='set' from='" + PEOPLE + "'" + attr("to", full)
                        + "><query xmlns='p1:text-one:people' error='did-not-confirm'/></iq>");
            }
        }

        void flush(Account account) {
            for (String xml : account.queue) {
                send(xml);
            }
            account.queue.clear();
        }

        void rebind(Element e) {
            Session s = sessionOf(e.childText("jid"));
            if (s == null || !s.sid.equals(e.childText("sid"))) {
                send("<failure xmlns='p1:rebind'/>");
                return;
            }
            if (s.conn != null) {
                s.conn.drop(); // its socket is gone but not yet seen to be
            }
            s.conn = this;
            s.sid = sid; // keyed by this stream's id from now on
            session = s;
            send("<rebind xmlns='p1:rebind'/>");
            Account account = accounts.get(s.user);
            if (account != null) {
                flush(account);
            }
        }

        void roster(String id, boolean set, Element q, Account account) {
            if (!set) {
                StringBuilder items = new StringBuilder("<query xmlns='jabber:iq:roster'>");
                // Every item is reported with subscription 'none' because no presence subscription
                // is tracked here; a standard XMPP roster reports each contact's actual
                // subscription state.
                account.roster.forEach((jid, name) -> items.append("<item").append(attr("jid", jid))
                        .append(attr("name", name)).append(" subscription='none'/>"));
                result(id, null, items.append("</query>").toString());
                return;
            }
            Element item = q.child("item");
            String user = user(item.attr("jid"));
            if (user == null) {
                fail(id, null, 400); // a contact of another domain
                return;
            }
            String jid = user + "@" + domain;
            String name = item.attr("name");
            boolean remove = "remove".equals(item.attr("subscription"));
            if (remove) {
                account.roster.remove(jid);
            } else {
                account.roster.put(jid, name);
            }
            String push = "><query xmlns='jabber:iq:roster'><item" + attr("jid", jid) + attr("name", name)
                    + " subscription='" + (remove ? "remove" : "none") + "'/></query></iq>";
            for (Session s : live(session.user)) {
                s.conn.send("<iq type='set' id='push" + newId() + "'" + attr("to", s.full) + push);
            }
            result(id, null, null); // after the pushes, so the setter's roster is up to date
        }

        void people(String id, boolean set, Element q, Account account) {
            String email = q.attr("email");
            if (!set) {
                result(id, PEOPLE, account.email == null ? "<query xmlns='p1:text-one:people'/>"
                        : "<query xmlns='p1:text-one:people'><email>" + Element.escape(account.email) + "</email></query>");
            } else if ("delete".equals(q.attr("op"))) {
                account.email = null;
                result(id, PEOPLE, null);
            } else if (account.email != null && !account.confirmed) {
                fail(id, PEOPLE, 409); // the earlier address is still unconfirmed
            } else {
                account.email = email;
                account.confirmed = false;
                result(id, PEOPLE, null);
            }
        }

        void message(Element e) {
            String id = e.attr("id");
            String to = e.attr("to");
            if (to.equalsIgnoreCase(domain)) {
                return; // to the server itself: dropped
            }
            Element m = e.with("from", session.full);
            if (to.equalsIgnoreCase("multicast." + domain)) {
                for (Object o : e.child("addresses").children) {
                    if (o instanceof Element a) {
                        String user = user(a.attr("jid"));
                        if (user != null && !user.equals(session.user) && accounts.containsKey(user)) {
                            deliver(m, a.attr("jid"));
                        }
                    }
                }
            } else if (!accounts.containsKey(user(to))) {
                send("<message" + attr("id", id) + " type='error'" + attr("from", to) + attr("to", session.full)
                        + ">" + error(404) + "</message>");
                return;
            } else {
                deliver(m, to);
            }
            if ("chat".equals(e.attr("type"))) {
                String sent = "<sent xmlns='urn:xmpp:carbons:0'" + attr("from", session.full) + attr("to", to) + "/>";
                for (Session s : live(session.user)) {
                    if (s != session && s.carbons) {
                        s.conn.send(m.with("to", s.full).toXML(sent));
                    }
                }
            }
            send("<message" + attr("id", id) + " from='" + domain + "'" + attr("to", session.full)
                    + "><on-sender-server xmlns='urn:xmpp:receipts' server='" + domain + "'/></message>");
        }
    }
}
