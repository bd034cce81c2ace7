package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the content servers that the app names and that can't be had here (the app's API,
 * the magazine and recipe images, the flyers site). It serves a data folder:
 * <ul>
 * <li>{@code /api?action=list}: all magazines of {@code magazines.json};</li>
 * <li>{@code /api?action=getrecipes_new&lastId=N}: the recipes of {@code recipes.json} with
 * recipeId above N, ascending, at most 251;</li>
 * <li>any file of the folder by its path (the flyers' export.json and the lists it names);</li>
 * <li>a JPEG for any other {@code .jpg} path; magazine pages {@code p-NNN-V.jpg} are sized by their
 * version (a the largest, b middle, c thumbnail) and are 404 past the magazine's page count.</li>
 * </ul>
 * Run on its own: {@code java -cp <org.json jar> stubs/server/contentserver/ContentServer.java DATA_DIR [PORT]}.
 */
public class ContentServer {

    public static final int PAGE_LIMIT = 251;
    private static final Pattern PAGE = Pattern.compile("/data/doc_images/(\\d+)/p-(\\d{3})-([a-e])\\.jpg");
    private static final Map<String, int[]> PAGE_SIZES = new HashMap<>();

    static {
        PAGE_SIZES.put("a", new int[]{600, 800});
        PAGE_SIZES.put("b", new int[]{300, 400});
        PAGE_SIZES.put("c", new int[]{60, 80});
        PAGE_SIZES.put("d", new int[]{150, 200});
        PAGE_SIZES.put("e", new int[]{225, 300});
    }

    private final HttpServer server;
    public volatile File dataDir;
    /** Paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();

    public ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(ex.getRequestURI().toString());
        }
        try {
            File file = new File(dataDir, path);
            if (path.equals("/api")) {
                send(ex, 200, api(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (!path.contains("..") && file.isFile()) {
                send(ex, 200, Files.readAllBytes(file.toPath()));
            } else if (path.endsWith(".jpg")) {
                int[] size = imageSize(path);
                send(ex, size == null ? 404 : 200, size == null ? new byte[0] : jpeg(size[0], size[1], path.hashCode()));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private String api(Map<String, String> q) throws Exception {
        String action = q.get("action");
        JSONArray data = new JSONArray();
        if ("list".equals(action)) {
            data = readArray("magazines.json");
        } else if ("getrecipes_new".equals(action)) {
            int lastId = Integer.parseInt(q.getOrDefault("lastId", "0"));
            List<JSONObject> newer = new ArrayList<>();
            JSONArray all = readArray("recipes.json");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt("recipeId") > lastId) newer.add(all.getJSONObject(i));
            }
            newer.sort(Comparator.comparingInt(r -> r.optInt("recipeId")));
            for (JSONObject r : newer.subList(0, Math.min(PAGE_LIMIT, newer.size()))) data.put(r);
        } else {
            throw new IllegalArgumentException("Unknown action " + action);
        }
        return new JSONObject().put("data", data).toString();
    }

    /** The size of the image at path; null for a page past its magazine's page count. */
    private int[] imageSize(String path) throws Exception {
        Matcher m = PAGE.matcher(path);
        if (!m.matches()) return new int[]{160, 120};
        int page = Integer.parseInt(m.group(2));
        JSONArray mags = readArray("magazines.json");
        for (int i = 0; i < mags.length(); i++) {
            JSONObject mag = mags.getJSONObject(i);
            if (mag.getInt("docid") == Integer.parseInt(m.group(1))) {
                return page < mag.getInt("pages_total") ? PAGE_SIZES.get(m.group(3)) : null;
            }
        }
        return null;
    }

    private JSONArray readArray(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return q;
    }

    /** A JPEG of one colour, picked by seed. */
    static byte[] jpeg(int width, int height, int seed) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new ContentServer(port, new File(args[0]));
        System.out.println("Content server on port " + port + " serving " + args[0]);
    }
}
