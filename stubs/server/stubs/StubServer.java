// Stand-in for the two servers that the app talks to and that cannot be had here:
// - VK's API (https://api.vk.com/method/<name>), as HTTPS on 127.0.0.1:443. The test JVM's hosts
//   file (stubs/hosts) and trust store (made at build time) point the real VK SDK at it.
// - the app's archive server (R.string.sd_api_url), as HTTP on 127.0.0.1:18080, which also serves
//   the media files that the data's URLs name, from the data file's folder.
// It answers every call from a JSON data file that the caller names (profiles, groups, stories,
// places, stickerpacks, as VK returns them) and from its own state (likes, archive entries).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All state is static and shared by both servers' handler threads; every read or change of data,
 * entries, mediaDir and nextEntryId happens under the StubServer.class lock, which the
 * synchronized start also holds, so a reload never interleaves with a call.
 */
public final class StubServer {
    public static final int ARCHIVE_PORT = 18080;

    private static HttpsServer vk;
    private static HttpServer archive;
    /**
     * Stories in this object are changed in place by execute.addLike, so likes last until the next
     * start reloads the file.
     */
    private static JSONObject data;
    /**
     * Media paths that the archive server cannot route as a call are resolved against this folder.
     */
    private static File mediaDir;
    /**
     * Archive entries keyed by the token query value; every call without a token shares one list.
     */
    private static final Map<String, List<JSONObject>> entries = new HashMap<>();
    /**
     * start clears entries but not this counter, so entry ids stay distinct across tokens and
     * across restarts within one JVM.
     */
    private static int nextEntryId = 1;
    /** While set, VK's API drops every call unanswered, as a lost connection does. */
    public static volatile boolean vkUnreachable;

    private StubServer() {
    }

    /**
     * Starts both servers once per JVM and (re)loads the data; archive entries start empty and
     * VK's API reachable.
     */
    public static synchronized void start(File dataFile) throws Exception {
        // The data, media folder, entries and reachability flag are reset before the early return,
        // so a later start with another file switches data while the same servers keep listening.
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mediaDir = dataFile.getAbsoluteFile().getParentFile();
        entries.clear();
        vkUnreachable = false;
        if (vk != null) {
            return;
        }
        // The server's key pair is read from server.p12 beside the JVM's trust store, opened with
        // the trust store's password; if either property is unset, getProperty gives null and this
        // line or the next throws NullPointerException.
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(trust.getParentFile(), "server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        // Only key managers are supplied; null trust managers and random source make init use the
        // defaults, and the configurator does not ask clients for certificates.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Backlog 0 lets the system choose the queue length; no executor is set, so each server
        // runs its handlers on the single thread that start() creates.
        vk = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        vk.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Only paths under /method/ reach vkCall; any other path gets the library's 404.
        vk.createContext("/method/", StubServer::vkCall);
        vk.start();
        archive = HttpServer.create(new InetSocketAddress("127.0.0.1", ARCHIVE_PORT), 0);
        archive.createContext("/", StubServer::archiveCall);
        archive.start();
    }

    /**
     * Sends a whole response with a known length; the headers must go out before the body, and
     * closing the body stream ends the exchange.
     */
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits a form-encoded string into a map: a pair without '=' gets an empty value, a repeated
     * key keeps its last value, and null or empty input gives an empty map. Example: "a=1&b&a=x+y"
     * gives a="x y" and b="".
     */
    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- VK API ----

    private static void vkCall(HttpExchange ex) throws IOException {
        // Closing without sending headers drops the connection with no response, so the client
        // sees a failed request rather than a VK error.
        if (vkUnreachable) {
            ex.close();
            return;
        }
        // Query and form-body parameters are merged, and a body value replaces a query value of
        // the same name.
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // The method name is the rest of the path: /method/stories.get gives stories.get.
        String method = ex.getRequestURI().getPath().substring("/method/".length());
        JSONObject out = new JSONObject();
        try {
            // The lock is needed because execute.addLike changes the shared data while the archive
            // thread may be reading it.
            synchronized (StubServer.class) {
                out.put("response", vkMethod(method, p));
            }
        } catch (Exception e) {
            // Other exceptions, such as the NullPointerException from a missing parameter or a
            // NumberFormatException from a bad id, become VK error 100 with the exception text
            // appended.
            VkError error = e instanceof VkError ? (VkError) e : new VkError(100, "One of the parameters specified was missing or invalid: " + e);
            try {
                // request_params echoes every received parameter as a key/value object, as VK's
                // error objects do.
                JSONArray requestParams = new JSONArray();
                for (Map.Entry<String, String> param : p.entrySet()) {
                    requestParams.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
                }
                out = new JSONObject().put("error", new JSONObject().put("error_code", error.code)
                        .put("error_msg", error.getMessage()).put("request_params", requestParams));
            } catch (JSONException ignored) {
            }
        }
        // Errors are also sent with HTTP 200; the client tells them apart by the "error" key
        // instead of "response".
        reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Carries a VK error code up to vkCall, which turns it into error_code, with the message as
     * error_msg.
     */
    private static final class VkError extends Exception {
        final int code;

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Returns the value that vkCall puts under "response" for one API method; throwing VkError
     * produces a VK error reply instead. Owner and story ids are compared as strings.
     */
    private static Object vkMethod(String method, Map<String, String> p) throws Exception {
        switch (method) {
            // Groups live stories by owner in first-seen order, one inner array per owner,
            // restricted to owner_id when given; count is the number of groups. Example: stories
            // A1, B1, A2 give items [[A1, A2], [B1]] and count 2.
            case "stories.get": {
                Map<String, JSONArray> groups = new LinkedHashMap<>();
                for (JSONObject story : stories()) {
                    String owner = story.getString("owner_id");
                    if (!story.optBoolean("is_deleted") && (!p.containsKey("owner_id") || p.get("owner_id").equals(owner))) {
                        groups.computeIfAbsent(owner, k -> new JSONArray()).put(story);
                    }
                }
                // Profiles and groups are added only when extended is exactly "1".
                return itemsWithOwners(new ArrayList<>(groups.values()), "1".equals(p.get("extended")));
            }
            case "stories.getById": {
                JSONArray found = new JSONArray();
                // Each id has the form owner_story, so -5_12 is story 12 of group 5. A missing or
                // deleted story becomes a placeholder with is_deleted true, which keeps one item
                // per requested id in order. An id without an underscore fails with error 100.
                for (String id : p.get("stories").split(",")) {
                    String[] parts = id.split("_");
                    JSONObject story = story(parts[0], parts[1]);
                    found.put(story == null || story.optBoolean("is_deleted")
                            ? new JSONObject().put("id", Integer.parseInt(parts[1])).put("owner_id", Integer.parseInt(parts[0])).put("is_deleted", true)
                            : story);
                }
                // Unlike stories.get, items are the stories themselves, not groups of them.
                return itemsWithOwners(List.of(found), true).put("items", found);
            }
            case "stories.getReplies": {
                // The parent must exist in the data, though a deleted parent still passes this
                // check.
                if (story(p.get("owner_id"), p.get("story_id")) == null) {
                    throw new VkError(100, "One of the parameters specified was missing or invalid: story_id");
                }
                List<JSONArray> items = new ArrayList<>();
                // A reply names its parent through parent_story_owner_id and parent_story_id. Each
                // reply becomes its own one-story group, and deleted replies are not filtered out.
                for (JSONObject story : stories()) {
                    if (p.get("owner_id").equals(story.optString("parent_story_owner_id")) && p.get("story_id").equals(story.optString("parent_story_id"))) {
                        items.add(new JSONArray().put(story));
                    }
                }
                return itemsWithOwners(items, true);
            }
            case "places.getById": {
                // Unknown place ids are skipped without error, and each found place is cut down to
                // id and title.
                JSONArray out = new JSONArray();
                for (String id : p.get("places").split(",")) {
                    JSONObject place = byId(data.getJSONArray("places"), id);
                    if (place != null) {
                        out.put(new JSONObject().put("id", place.getInt("id")).put("title", place.getString("title")));
                    }
                }
                return out;
            }
            case "execute.getNameBySid": {
                // Only the owner part of owner_story is used. An unknown owner gives error 113,
                // and a known one gives its plain name string as the whole response.
                JSONObject owner = owner(p.get("stories").split("_")[0]);
                if (owner == null) {
                    throw new VkError(113, "Invalid user id");
                }
                return ownerName(owner);
            }
            case "execute.getStickerpackName": {
                // A missing id parameter finds no pack and gives error 100, like an unknown id.
                JSONObject pack = byId(data.getJSONArray("stickerpacks"), p.get("id"));
                if (pack == null) {
                    throw new VkError(100, "Unknown sticker pack");
                }
                return new JSONObject().put("name", pack.getString("name")).put("url", pack.getString("url"));
            }
            case "execute.addLike": {
                // A missing or deleted story, or one with can_like 0, is refused with error 15; a
                // story without can_like counts as likeable. The count is raised in the shared
                // data, so later calls see it: likes_count 4 returns likes 5.
                JSONObject story = story(p.get("owner_id"), p.get("story_id"));
                if (story == null || story.optBoolean("is_deleted") || story.optInt("can_like", 1) == 0) {
                    throw new VkError(15, "Access denied");
                }
                story.put("likes_count", story.optInt("likes_count") + 1);
                return new JSONObject().put("likes", story.getInt("likes_count"));
            }
            default:
                // Any method not handled above gets VK error 3.
                throw new VkError(3, "Unknown method passed");
        }
    }

    /**
     * The list holds the same JSONObject instances as data, so changes to them change the loaded
     * data.
     */
    private static List<JSONObject> stories() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("stories");
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        return list;
    }

    /**
     * Returns the first story whose owner_id and id match, deleted or not, or null.
     */
    private static JSONObject story(String ownerId, String id) throws JSONException {
        for (JSONObject story : stories()) {
            if (story.getString("owner_id").equals(ownerId) && story.getString("id").equals(id)) {
                return story;
            }
        }
        return null;
    }

    /**
     * Linear search returning the first element whose id string matches, or null; every element
     * must have an id.
     */
    private static JSONObject byId(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A profile for a positive owner id, a group for a negative one. */
    private static JSONObject owner(String ownerId) throws JSONException {
        // For example, -5 finds the group whose id is 5, and 7 finds the profile whose id is 7; an
        // unknown id gives null.
        return ownerId.startsWith("-") ? byId(data.getJSONArray("groups"), ownerId.substring(1)) : byId(data.getJSONArray("profiles"), ownerId);
    }

    /**
     * Anything with a name field, such as a group, gives that name; otherwise first and last name
     * are joined with one space.
     */
    private static String ownerName(JSONObject owner) throws JSONException {
        return owner.has("name") ? owner.getString("name") : owner.getString("first_name") + " " + owner.getString("last_name");
    }

    /** {"count", "items"} with, when extended, the profiles and groups of the items' owners. */
    private static JSONObject itemsWithOwners(List<JSONArray> groups, boolean extended) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray profiles = new JSONArray();
        JSONArray owners = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONArray group : groups) {
            items.put(group);
            for (int i = 0; i < group.length(); i++) {
                String ownerId = group.getJSONObject(i).getString("owner_id");
                JSONObject owner = owner(ownerId);
                if (owner != null && !seen.contains(ownerId)) {
                    seen.add(ownerId);
                    (ownerId.startsWith("-") ? owners : profiles).put(owner);
                }
            }
        }
        JSONObject response = new JSONObject().put("count", groups.size()).put("items", items);
        if (extended) {
            response.put("profiles", profiles).put("groups", owners);
        }
        return response;
    }

    // ---- archive server ----

    private static void archiveCall(HttpExchange ex) throws IOException {
        // Each call first picks the entry list for its token, creating an empty one on first use,
        // so entries under one token are never seen under another. Every reply except a file is
        // plain text, even when its body is JSON.
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String body;
        try {
            synchronized (StubServer.class) {
                List<JSONObject> mine = entries.computeIfAbsent(p.getOrDefault("token", ""), k -> new ArrayList<>());
                switch (path) {
                    case "/addToArchive.php":
                        body = addToArchive(mine, p);
                        break;
                    case "/getArchiveByDate.php": {
                        JSONArray out = new JSONArray();
                        for (JSONObject entry : mine) {
                            // all=1 returns every entry; otherwise date must match day(), six
                            // digits ddMMyy.
                            if ("1".equals(p.get("all")) || day(entry).equals(p.get("date"))) {
                                out.put(entry);
                            }
                        }
                        body = out.toString();
                        break;
                    }
                    // Emits one row per distinct day in insertion order: the dd.MM.yy label, the
                    // preview of that day's first entry, and the ddMMyy key that getArchiveByDate
                    // accepts as date.
                    case "/getArchiveDates.php": {
                        JSONArray out = new JSONArray();
                        List<String> days = new ArrayList<>();
                        for (JSONObject entry : mine) {
                            String day = day(entry);
                            if (!days.contains(day)) {
                                days.add(day);
                                String label = day.substring(0, 2) + "." + day.substring(2, 4) + "." + day.substring(4);
                                out.put(new JSONArray().put(label).put(entry.getString("preview")).put(day));
                            }
                        }
                        body = out.toString();
                        break;
                    }
                    // Replies with the not-found text unless an entry with the given id is
                    // removed.
                    case "/removeStoryArchive.php":
                        body = "Не найдено";
                        for (JSONObject entry : mine) {
                            if (entry.getString("id").equals(p.get("id"))) {
                                // The break right after remove is needed: continuing the for-each
                                // over a list it just changed would throw
                                // ConcurrentModificationException.
                                mine.remove(entry);
                                body = "Удалено";
                                break;
                            }
                        }
                        break;
                    default:
                        // Any other path is a file under the data file's folder; a path containing
                        // ".." or naming no regular file gets 404. The file is read while the lock
                        // is held, and the return skips the text reply below.
                        File file = new File(mediaDir, path);
                        if (path.contains("..") || !file.isFile()) {
                            reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                        } else {
                            reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                        }
                        return;
                }
            }
        } catch (JSONException e) {
            // A missing or malformed field in a story, entry or sticker item becomes an error text
            // sent with status 200, not an HTTP error.
            body = "Ошибка: " + e.getMessage();
        }
        reply(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** "ddMMyy" of an entry, from its "dd.MM.yyyy HH:mm" date. */
    private static String day(JSONObject entry) throws JSONException {
        String date = entry.getString("date");
        // Takes dd, MM and the two-digit year from positions 0-1, 3-4 and 8-9 of the stored date.
        return date.substring(0, 2) + date.substring(3, 5) + date.substring(8, 10);
    }

    private static String addToArchive(List<JSONObject> mine, Map<String, String> p) throws JSONException {
        // sid has the form owner_story. Without an underscore, or for a missing or deleted story,
        // nothing is stored and an error text is returned with status 200.
        String[] sid = p.getOrDefault("sid", "").split("_");
        JSONObject story = sid.length < 2 ? null : story(sid[0], sid[1]);
        if (story == null || story.optBoolean("is_deleted")) {
            return "Ошибка: история не найдена";
        }
        JSONObject entry = new JSONObject();
        entry.put("id", Integer.toString(nextEntryId++));
        entry.put("name", p.get("name"));
        // The story date is in Unix seconds, hence the factor 1000; SimpleDateFormat uses the
        // JVM's default time zone, so entries are grouped by local day.
        entry.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(story.getLong("date") * 1000L)));
        entry.put("type", story.getString("type"));
        // A photo previews its first size and links its last. Any other type is read as a video,
        // using its first image and its mp4_720 file; if a field is absent, JSONException reaches
        // archiveCall's error reply.
        if (story.getString("type").equals("photo")) {
            JSONArray sizes = story.getJSONObject("photo").getJSONArray("sizes");
            entry.put("preview", sizes.getJSONObject(0).getString("url"));
            entry.put("url", sizes.getJSONObject(sizes.length() - 1).getString("url"));
        } else {
            entry.put("preview", story.getJSONObject("video").getJSONArray("image").getJSONObject(0).getString("url"));
            entry.put("url", story.getJSONObject("video").getJSONObject("files").getString("mp4_720"));
        }
        JSONObject link = story.optJSONObject("link");
        // The flags are stored as the strings "0" and "1", not as booleans.
        entry.put("has_link", link == null ? "0" : "1");
        entry.put("link_text", link == null ? "" : link.getString("text"));
        entry.put("link_url", link == null ? "" : link.getString("url"));
        String types = unquote(p.getOrDefault("stypes", ""));
        // has_stickers depends only on stypes; stexts and slinks are stored even when stypes is
        // empty.
        entry.put("has_stickers", types.isEmpty() ? "0" : "1");
        entry.put("stickers_types", types);
        entry.put("stickers_texts", unquote(p.getOrDefault("stexts", "")));
        entry.put("stickers_links", unquote(p.getOrDefault("slinks", "")));
        mine.add(entry);
        return "Сохранено в архив";
    }

    /** The app joins each sticker list as JSON values ("a"||"b"): keep the items, unquoted. */
    private static String unquote(String joined) throws JSONException {
        if (joined.isEmpty()) {
            return "";
        }
        StringJoiner out = new StringJoiner("||");
        for (String item : joined.split("\\|\\|", -1)) {
            out.add(item.startsWith("\"") ? new JSONTokener(item).nextValue().toString() : item);
        }
        return out.toString();
    }
}
