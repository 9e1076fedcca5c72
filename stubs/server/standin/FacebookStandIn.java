/*
 * Stand-in for Facebook's chat server and Graph API (see README); neither can be had here.
 * It works from its own data file of accounts (id, name, first_name, last_name, updated_time,
 * access_token, friends):
 * - XMPP on port 5222: stream without STARTTLS, SASL X-FACEBOOK-PLATFORM (nonce and access token
 *   checked), resource bind to -<id>@chat.facebook.com/<resource>, session, the roster of the
 *   account's friends, presence between signed-in friends, messages routed to the addressee's
 *   connections from the sender's bare JID, an error to other IQs, one urn:xmpp:ping after the
 *   session starts; drop(id) cuts an account's connections.
 * - Graph over HTTPS on port 443: me, me/friends, <id> and <id>/picture (a solid-colour PNG).
 * chat.facebook.com and graph.facebook.com reach it through stubs/hosts; its certificate is in
 * stubs/graph.p12, which is also the clients' trust store.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookStandIn {

    public static final String DOMAIN = "chat.facebook.com";
    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL);
    private static final Pattern CHILD = Pattern.compile("<([\\w:.-]+)[^>]*?xmlns=[\"']([^\"']+)[\"']");

    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    /** The path of every Graph request, in order. */
    public final List<String> graphRequests = new CopyOnWriteArrayList<String>();
    private ServerSocket xmpp;
    private HttpsServer graph;

    public FacebookStandIn(File dataFile) throws Exception {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++)
            accounts.put(list.optJSONObject(i).optString("id"), list.optJSONObject(i));
    }

    /** Listens on 5222 (XMPP) and 443 (Graph over HTTPS with the key in keyStore). */
    public FacebookStandIn start(File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        graph = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        graph.setHttpsConfigurator(new HttpsConfigurator(ssl));
        graph.createContext("/", this::graphRequest);
        graph.start();
        xmpp = new ServerSocket();
        xmpp.setReuseAddress(true);
        xmpp.bind(new InetSocketAddress("127.0.0.1", 5222));
        daemon(() -> {
            while (!xmpp.isClosed()) {
                try {
                    Socket socket = xmpp.accept();
                    daemon(() -> new Session(socket).run());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public void stop() throws IOException {
        graph.stop(0);
        xmpp.close();
        for (Session s : sessions)
            s.close();
    }

    /** Cuts every connection of the account, as a network failure would. */
    public void drop(String id) {
        for (Session s : sessions)
            if (id.equals(s.id))
                s.close();
    }

    /** Sends an urn:xmpp:ping IQ to each of the account's connections. */
    public void ping(String id) {
        for (Session s : sessions)
            if (id.equals(s.id) && s.bound)
                s.ping();
    }

    public boolean isOnline(String id) {
        for (Session s : sessions)
            if (id.equals(s.id) && s.available)
                return true;
        return false;
    }

    public JSONObject account(String id) {
        return accounts.get(id);
    }

    // ---------------------------------------------------------------- Graph API

    private void graphRequest(HttpExchange exchange) throws IOException {
        graphRequests.add(exchange.getRequestURI().getPath());
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = form(raw == null ? "" : raw);
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        JSONObject me = byToken(query.get("access_token"));
        JSONObject who = "me".equals(path[0]) ? me : accounts.get(path[0]);
        int status = 200;
        String type = "text/javascript; charset=UTF-8";
        byte[] body;
        try {
            if (who == null || path.length > 2) {
                status = "me".equals(path[0]) ? 400 : 404;
                body = error("me".equals(path[0]) ? "Invalid OAuth access token." : "Unknown path components: " + exchange.getRequestURI().getPath());
            } else if (path.length == 1) {
                StringBuilder profile = new StringBuilder();
                for (String key : new String[]{"id", "name", "first_name", "last_name", "updated_time"})
                    profile.append(profile.length() == 0 ? "{" : ",").append(JSONObject.quote(key)).append(':').append(JSONObject.quote(who.optString(key)));
                body = profile.append('}').toString().getBytes(StandardCharsets.UTF_8);
            } else if ("friends".equals(path[1]) && me != null && who == me) {
                StringBuilder data = new StringBuilder();
                JSONArray friends = who.optJSONArray("friends");
                for (int i = 0; i < friends.length(); i++)
                    data.append(i == 0 ? "" : ",").append("{\"id\":").append(JSONObject.quote(friends.optString(i)))
                            .append(",\"name\":").append(JSONObject.quote(accounts.get(friends.optString(i)).optString("name"))).append('}');
                body = ("{\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8);
            } else if ("picture".equals(path[1])) {
                // Not an image/* type: the JDK's URL.getContent() then hands back the stream.
                type = "application/octet-stream";
                body = picture(who.optString("id"));
            } else {
                status = 400;
                body = error("An access token is required to request this resource.");
            }
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\"}}").getBytes(StandardCharsets.UTF_8);
    }

    /** The name=value pairs of a form-encoded text. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A 50x50 PNG in one colour of the account's own. */
    private static byte[] picture(String id) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 50; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject byToken(String token) {
        for (JSONObject account : accounts.values())
            if (account.optString("access_token").equals(token))
                return account;
        return null;
    }

    // ---------------------------------------------------------------- XMPP

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String bare(String id) {
        return "-" + id + "@" + DOMAIN;
    }

    private static String idOf(String jid) {
        return jid == null ? null : jid.replaceAll("^-|@.*$", "");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "facebook-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private boolean friends(String a, String b) {
        JSONArray friends = accounts.get(a).optJSONArray("friends");
        for (int i = 0; i < friends.length(); i++)
            if (friends.optString(i).equals(b))
                return true;
        return false;
    }

    private class Session {
        final Socket socket;
        OutputStream out;
        String id, jid, nonce;
        boolean bound, available;
        String lastPresence;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            sessions.add(this);
            try {
                out = socket.getOutputStream();
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                for (String element; (element = next(in)) != null; ) {
                    // When the client closes its stream, the loop ends and the socket is closed
                    // without a closing tag of the server's own, where RFC 6120 has the receiving
                    // side send </stream:stream> back.
                    if (element.startsWith("<stream:stream"))
                        openStream();
                    else if (element.startsWith("</stream:stream"))
                        break;
                    else
                        stanza(element);
                }
            } catch (Exception e) {
                // connection lost
            } finally {
                close();
            }
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (!sessions.remove(this))
                return;
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            if (available)
                broadcast("<presence type='unavailable' from='" + esc(jid) + "'/>");
        }

        void ping() {
            send("<iq type='get' id='ping-" + UUID.randomUUID() + "' from='" + DOMAIN + "' to='" + esc(jid) + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        }

        void openStream() {
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
                    + UUID.randomUUID() + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
                    + (id == null ? "<mechanisms xmlns='" + SASL + "'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                    + "</stream:features>");
        }

        void stanza(String xml) {
            String name = xml.substring(1).split("[\\s/>]", 2)[0];
            String head = xml.substring(0, xml.indexOf('>') + 1);
            Map<String, String> attrs = new HashMap<String, String>();
            for (Matcher m = ATTR.matcher(head); m.find(); )
                attrs.put(m.group(1), unesc(m.group(3)));
            String inner = head.endsWith("/>") ? "" : xml.substring(head.length(), xml.lastIndexOf("</"));
            if ("auth".equals(name)) {
                nonce = UUID.randomUUID().toString().replace("-", "");
                String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
                send("<challenge xmlns='" + SASL + "'>" + Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
            } else if ("response".equals(name)) {
                authenticate(inner.trim());
            } else if (id == null) {
                // A stanza sent before authentication gets a SASL failure and the stream stays
                // open; RFC 6120 instead answers with a not-authorized stream error and closes the
                // stream.
                send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
            } else if ("iq".equals(name)) {
                iq(attrs, inner);
            } else if ("presence".equals(name)) {
                presence(attrs, inner);
            } else if ("message".equals(name) && attrs.get("to") != null) {
                String to = idOf(attrs.get("to"));
                String message = "<message from='" + esc(bare(id)) + "' to='" + esc(bare(to)) + "'"
                        + (attrs.containsKey("type") ? " type='" + esc(attrs.get("type")) + "'" : "")
                        + (attrs.containsKey("id") ? " id='" + esc(attrs.get("id")) + "'" : "") + ">" + inner + "</message>";
                // A message to an account with no bound connection is dropped without a reply;
                // under RFC 6121 a server stores it offline or returns an error to the sender.
                for (Session s : sessions)
                    if (to.equals(s.id) && s.bound)
                        s.send(message);
            }
        }

        void authenticate(String response) {
            Map<String, String> params = new HashMap<String, String>();
            try {
                params = form(new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // not base64 or not form-encoded: refused below
            }
            JSONObject account = byToken(params.get("access_token"));
            if (nonce != null && nonce.equals(params.get("nonce")) && account != null && "1.0".equals(params.get("v"))) {
                id = account.optString("id");
                send("<success xmlns='" + SASL + "'/>");
            } else
                send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
            nonce = null;
        }

        void iq(Map<String, String> attrs, String inner) {
            String type = attrs.get("type"), iqId = esc(String.valueOf(attrs.get("id")));
            if ("result".equals(type) || "error".equals(type))
                return;
            Matcher child = CHILD.matcher(inner);
            String ns = child.find() ? child.group(2) : "";
            if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
                Matcher r = Pattern.compile("<resource>(.*?)</resource>", Pattern.DOTALL).matcher(inner);
                jid = bare(id) + "/" + (r.find() ? unesc(r.group(1)) : UUID.randomUUID().toString());
                send("<iq type='result' id='" + iqId + "'><bind xmlns='" + ns + "'><jid>" + esc(jid) + "</jid></bind></iq>");
            } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
                bound = true;
                send("<iq type='result' id='" + iqId + "' from='" + DOMAIN + "'/>");
                daemon(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (sessions.contains(this))
                        ping();
                });
            } else if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
                // Only roster gets are served. A roster set falls to the service-unavailable reply
                // below, where an RFC 6121 server would add, change or remove the item and push
                // the change.
                StringBuilder items = new StringBuilder();
                JSONArray friends = accounts.get(id).optJSONArray("friends");
                for (int i = 0; i < friends.length(); i++)
                    items.append("<item jid='").append(esc(bare(friends.optString(i)))).append("' name='")
                            .append(esc(accounts.get(friends.optString(i)).optString("name"))).append("' subscription='both'/>");
                send("<iq type='result' id='" + iqId + "' to='" + esc(jid) + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
            } else
                send("<iq type='error' id='" + iqId + "' to='" + esc(String.valueOf(jid)) + "'><error type='cancel'>"
                        + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }

        void presence(Map<String, String> attrs, String inner) {
            // Directed presence (with a to attribute) is dropped; an RFC 6121 server routes it to
            // the addressee.
            if (attrs.containsKey("to") || !bound)
                return;
            boolean wasAvailable = available;
            available = !"unavailable".equals(attrs.get("type"));
            lastPresence = available ? inner : null;
            broadcast(available ? "<presence from='" + esc(jid) + "'>" + inner + "</presence>"
                    : "<presence type='unavailable' from='" + esc(jid) + "'/>");
            if (available && !wasAvailable)
                for (Session s : sessions)
                    if (s.available && s.id != null && friends(id, s.id))
                        send("<presence from='" + esc(s.jid) + "' to='" + esc(jid) + "'>" + s.lastPresence + "</presence>");
        }

        /** To every signed-in connection of the account's friends. */
        void broadcast(String presence) {
            for (Session s : sessions)
                if (s.bound && s.id != null && !s.id.equals(id) && friends(id, s.id))
                    s.send(presence);
        }

        /** The next stream header, stream end or whole top-level stanza; null at end of input. */
        String next(Reader in) throws IOException {
            StringBuilder element = new StringBuilder();
            int depth = 0;
            for (int c; (c = in.read()) >= 0; ) {
                if (c != '<') {
                    if (depth > 0)
                        element.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                while ((c = in.read()) >= 0 && c != '>')
                    tag.append((char) c);
                tag.append('>');
                String t = tag.toString();
                if (t.startsWith("<?") || t.startsWith("<!"))
                    continue;
                if (depth == 0 && (t.startsWith("<stream:stream") || t.startsWith("</stream:stream")))
                    return t;
                element.append(t);
                if (t.startsWith("</"))
                    depth--;
                else if (!t.endsWith("/>"))
                    depth++;
                if (depth == 0)
                    return element.toString();
            }
            return null;
        }
    }
}
