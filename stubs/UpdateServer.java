// Stand-in for the update site (https://studio.example/updates/...), which can't be had here. On
// 127.0.0.1 it serves /updates/bilian/latest.json, computed from one given file (its size, its SHA-256
// and its url), and that file; anything else is 404. The app is pointed at it with the system
// property updates.base (debug builds only).
//   java stubs/UpdateServer.java PORT FILE VERSIONCODE VERSIONNAME [NOTES]
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Long.parseLong(args[2]), args[3],
                args.length > 4 ? args[4] : "");
        System.out.println("update site: http://127.0.0.1:" + server.getAddress().getPort() + "/updates/bilian/");
    }

    /** Starts serving on the port (0 picks a free one); stop() ends it. */
    public static HttpServer start(int port, Path file, long versionCode, String versionName, String notes)
            throws Exception {
        byte[] data = Files.readAllBytes(file);
        String name = "coincall-" + versionCode + ".apk";
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        byte[] latest = ("{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                + ",\"notes\":" + quote(notes) + ",\"size\":" + data.length + ",\"url\":\"" + name
                + "\",\"sha256\":\"" + sha256 + "\"}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/updates/bilian/latest.json") ? latest
                    : path.equals("/updates/bilian/" + name) ? data : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
