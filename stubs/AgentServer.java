// Stand-in for the agent's server (which can't be had here), JDK only, on 127.0.0.1:
// GET /api/agent/download-url answers {"android":{"version","url","sha256"}} for the given file,
// and GET /files/agent.apk serves that file.
// Run: java stubs/AgentServer.java <apk file> <version> [port, 8000]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class AgentServer {
    public static void main(String[] args) throws Exception {
        byte[] apk = Files.readAllBytes(Path.of(args[0]));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        String meta = "{\"android\":{\"version\":\"" + args[1] + "\",\"url\":\"/files/agent.apk\",\"sha256\":\"" + sha + "\"}}";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/agent/download-url", ex -> send(ex, meta.getBytes()));
        server.createContext("/files/agent.apk", ex -> send(ex, apk));
        server.start();
        System.out.println("serving " + meta + " on http://127.0.0.1:" + port);
    }

    static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (var out = ex.getResponseBody()) { out.write(body); }
    }
}
