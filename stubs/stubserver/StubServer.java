// Stand-in for the app's two hosts, the feed host (poi-data.example) and the survey host
// (appadmin.example), which can't be had here: a small HTTPS server on port 443 of this machine.
// It serves the files of a folder at the paths of the app's URLs, and answers a form POST to the
// survey path with 200, appending each answer it received to a record file and printing it.
// stubs/hosts points both host names at this machine and stubs/server.p12 holds its key.
// By hand, from the project's folder: java stubs/stubserver/StubServer.java FOLDER RECORD
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String SURVEY_PATH = "/appdb/vikings/survey/insert";

    public static HttpsServer start(File folder, File record) throws Exception {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals(SURVEY_PATH)) {
                String answer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Files.writeString(record.toPath(), answer + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("survey answer: " + answer);
                reply(exchange, 200, new byte[0]);
            } else {
                File file = new File(folder, path);
                if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("serving " + args[0] + " on https://127.0.0.1:443, survey answers to " + args[1]);
    }
}
