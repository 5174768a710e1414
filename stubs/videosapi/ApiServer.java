// Stand-in for the video API server (videos.example), which can't be reached here: see the class comment.
package videosapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the videos API at videos.example, which can't be reached here: a small HTTP server
 * that does that API's work for the paths Utils names, from stubs/api.json and the video and
 * cover files in stubs/files. The app reaches it through the JVM properties
 * http.proxyHost=127.0.0.1 and http.proxyPort=port(); no URL of the app changes.
 */
public class ApiServer {
    public static final int PAGE_SIZE = 5;
    private static final String BASE = "http://videos.example/dev/videos-engracados/";

    private final HttpServer server;
    private final File files;
    private final JSONArray categorias;
    private final List<JSONObject> posts = new ArrayList<JSONObject>();
    private final Set<String> tokens = new HashSet<String>();
    /** app_id of each registered device, by its gcm_regid. */
    public final Map<String, String> dispositivos = new ConcurrentHashMap<String, String>();

    public ApiServer(File stubs) throws IOException, JSONException {
        files = new File(stubs, "files");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(stubs, "api.json").toPath()), StandardCharsets.UTF_8));
        categorias = data.getJSONArray("categorias");
        JSONArray list = data.getJSONArray("posts");
        for (int i = 0; i < list.length(); i++) {
            posts.add(list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int compartilhamentos(int postId) throws JSONException {
        return post(postId).getInt("compartilhamentos");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath().replaceFirst("^/dev/videos-engracados/", "");
        try {
            if (path.equals("api/autenticar/token.json")) {
                if (params.getOrDefault("username", "").isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                    send(exchange, 401, error("username and password are required"));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                send(exchange, 200, new JSONObject().put("token", token));
            } else if (path.equals("api/gcm-usuarios/atualizar.json")) {
                if (params.getOrDefault("gcm_regid", "").isEmpty()) {
                    send(exchange, 400, error("gcm_regid is required"));
                    return;
                }
                dispositivos.put(params.get("gcm_regid"), params.getOrDefault("app_id", ""));
                send(exchange, 200, new JSONObject().put("success", true));
            } else if (path.startsWith("api/")) {
                if (!tokens.contains(params.get("token"))) {
                    send(exchange, 401, error("invalid token"));
                } else if (path.equals("api/posts/listar.json")) {
                    send(exchange, 200, listar(params));
                } else if (path.equals("api/post-categorias/listar.json")) {
                    send(exchange, 200, new JSONObject().put("categorias", categorias));
                } else if (path.equals("api/post/compartilhamento/contabilizar.json")) {
                    JSONObject post = post(Integer.parseInt(params.getOrDefault("post", "0")));
                    if (post == null) {
                        send(exchange, 404, error("no such post"));
                        return;
                    }
                    post.put("compartilhamentos", post.getInt("compartilhamentos") + 1);
                    send(exchange, 200, new JSONObject().put("compartilhamentos", post.getInt("compartilhamentos")));
                } else {
                    send(exchange, 404, error("not found"));
                }
            } else if (path.equals("capa.php")) {
                sendFile(exchange, params.getOrDefault("arquivo", ""));
            } else if (path.startsWith("files/")) {
                sendFile(exchange, path.substring("files/".length()));
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Filters by categoria_id and by descricao (part of it, ignoring case), orders newest first or
     * by shares, and returns page "pagina" of PAGE_SIZE posts with its pagination.
     */
    private JSONObject listar(Map<String, String> params) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String descricao = params.getOrDefault("descricao", "").toLowerCase(Locale.ROOT);
        for (JSONObject post : posts) {
            if (params.containsKey("categoria_id") && post.getInt("categoria_id") != Integer.parseInt(params.get("categoria_id"))) {
                continue;
            }
            if (!post.getString("descricao").toLowerCase(Locale.ROOT).contains(descricao)) {
                continue;
            }
            found.add(post);
        }
        final String order = "compartilhamentos".equals(params.get("ordenar_por")) ? "compartilhamentos" : "id";
        found.sort((a, b) -> Integer.compare(b.optInt(order), a.optInt(order)));

        int page = Math.max(1, Integer.parseInt(params.getOrDefault("pagina", "1")));
        int pageCount = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JSONObject post = found.get(i);
            list.put(new JSONObject()
                    .put("id", post.getInt("id"))
                    .put("descricao", post.getString("descricao"))
                    .put("arquivo_duracao", post.getString("arquivo_duracao"))
                    .put("arquivo_url", BASE + "files/" + post.getString("arquivo"))
                    .put("arquivo_tamanho", String.format(Locale.ROOT, "%.1f KB", new File(files, post.getString("arquivo")).length() / 1024.0))
                    .put("capa_url", BASE + "capa.php?arquivo=" + post.getString("capa"))
                    .put("compartilhamentos", post.getInt("compartilhamentos")));
        }
        JSONObject pagination = new JSONObject()
                .put("page", page)
                .put("limit", PAGE_SIZE)
                .put("count", found.size())
                .put("pageCount", pageCount)
                .put("prevPage", page > 1)
                .put("nextPage", page < pageCount);
        return new JSONObject().put("posts", list).put("pagination", pagination);
    }

    private JSONObject post(int id) throws JSONException {
        for (JSONObject post : posts) {
            if (post.getInt("id") == id) {
                return post;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException, JSONException {
        File file = new File(files, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, error("no such file"));
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
