/*
 * Stand-in for the score server that SaveManager.uploadData posts to
 * (http://data.scoreboard.example/index.aspx), which cannot be had. A small HTTP server on this
 * machine: the game reaches it through the JVM's http.proxyHost/http.proxyPort, so the URL in the
 * code stays. It reads the posted "swordmagicI@@userId@@deviceId@@status@@token@@millis" with the
 * game's own GameData.decodeText, keeps one entry per user id (the rank is the order in which the
 * ids first uploaded) and answers "ok@@name@@rank@@bonus" through GameUtil.encodeText.
 *
 * Start: mvn -q compile exec:exec@scores (port 8080), or java scores.ScoreServer [port].
 */
package scores;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stone.util.GameData;
import stone.util.GameUtil;

public final class ScoreServer implements HttpHandler {
    private final HttpServer server;

    /** User ids in the order they first uploaded; an id's rank is its place here plus one. */
    private final Vector users = new Vector();

    public static void main(String[] args) throws IOException {
        ScoreServer scores = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[score server stand-in] listening on port " + scores.port());
    }

    /** Starts serving on port (0 picks a free one). */
    public ScoreServer(int port) throws IOException {
        // The char pools, set the way SaveManager's constructor sets them.
        GameUtil.wideCharPool = new String(GameData.keyBytesA);
        GameUtil.narrowCharPool = new String(GameData.keyBytesB);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String reply;
        int status = 200;
        try {
            String[] fields = GameUtil.splitString(
                    GameData.decodeText(new String(body.toByteArray(), "UTF-8")), "@@");
            if (!fields[0].equals("swordmagicI") || fields[1].length() == 0) {
                throw new IllegalArgumentException("not an upload");
            }
            int rank;
            synchronized (users) {
                if (!users.contains(fields[1])) {
                    users.addElement(fields[1]);
                }
                rank = users.indexOf(fields[1]) + 1;
            }
            System.out.println("[score server stand-in] user " + fields[1] + " rank " + rank);
            reply = GameUtil.encodeText("ok@@玩家" + rank + "@@" + rank + "@@0");
        } catch (RuntimeException e) {
            System.out.println("[score server stand-in] bad request: " + e);
            status = 400;
            reply = "error";
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
