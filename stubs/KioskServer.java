// Stand-in for the publisher's kiosk server, answering from a folder of catalog files
// DIR/<customer>/<catalog number>: java stubs/KioskServer.java DIR [PORT]
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

public class KioskServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path.replaceFirst("^/catalog/", ""));
            byte[] body = path.startsWith("/catalog/") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (path.equals("/provisional")) {
                List<File> catalogs = new ArrayList<>();
                for (File customer : dir.listFiles()) catalogs.addAll(List.of(customer.listFiles()));
                catalogs.sort(Comparator.comparingInt(catalog -> -Integer.parseInt(catalog.getName())));
                StringJoiner json = new StringJoiner(",", "{\"provisionalItems\":[", "]}");
                for (File catalog : catalogs) {
                    int number = Integer.parseInt(catalog.getName());
                    json.add(String.format("{\"customer\":\"%s\",\"catalog\":%d,\"canThisReplaceAnExistingCatalog\":%b,\"url\":\"http://%s/catalog/%1$s/%2$d\"}",
                            catalog.getParentFile().getName(), number, Arrays.stream(catalog.getParentFile().list()).anyMatch(n -> Integer.parseInt(n) < number),
                            exchange.getRequestHeaders().getFirst("Host")));
                }
                body = json.toString().getBytes();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
