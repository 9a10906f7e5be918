// Stand-in for the chat server, which can't be had here: a small in-memory server on the JDK's
// HttpServer and org.json, listening on 127.0.0.1, that does the work of each call the app makes
// (sign-in, profile and avatar, channels, blocking, messages and their files).
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import solvelix.com.assist.Config.ApiUrl;
import solvelix.com.assist.Data.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer implements HttpHandler {
    HttpServer server;
    Map<String, String> tokens = new HashMap<>();
    Map<String, JSONObject> users = new HashMap<>();
    Map<String, byte[]> avatars = new HashMap<>();
    Map<String, Set<String>> blocked = new HashMap<>();
    /** Channel id to its users, the owner first. */
    Map<String, List<String>> channels = new LinkedHashMap<>();
    List<JSONObject> messages = new ArrayList<>();
    Map<String, byte[]> files = new HashMap<>();
    Set<String> fetched = new HashSet<>();
    Set<String> reported = new HashSet<>();

    /** Starts the server on the port, 0 for a free one. */
    public static ChatServer start(int port) throws Exception {
        ChatServer chatServer = new ChatServer();
        chatServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chatServer.server.createContext("/", chatServer);
        chatServer.server.start();
        return chatServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals(Config.signin)) {
                String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("id");
                if (!users.containsKey(id)) {
                    users.put(id, new JSONObject().put("id", id).put("name", "").put("image_id", 0));
                    blocked.put(id, new HashSet<String>());
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, id);
                send(exchange, 200, new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String me = tokens.get(exchange.getRequestHeaders().getFirst("Authorization"));
            if (me == null) {
                send(exchange, 401, error("bad token"));
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts = (type != null && type.startsWith("multipart/")) ? parseMultipart(type, body) : null;
            byte[] reply;
            if (path.equals(Config.info_update)) {
                reply = updateInfo(me, parts, body);
            } else if (path.startsWith("/api/avatar/")) {
                reply = avatars.get(path.substring("/api/avatar/".length()));
            } else if (path.equals(Config.channel_create)) {
                String id = UUID.randomUUID().toString().substring(0, 8);
                channels.put(id, new ArrayList<>(Arrays.asList(me)));
                reply = json(new JSONObject().put("id", id));
            } else if (path.equals(Config.channel_join)) {
                List<String> members = channels.get(jsonBody(body).optString("channel_id"));
                if (members == null) {
                    send(exchange, 404, error("unknown channel"));
                    return;
                }
                if (!members.contains(me)) {
                    members.add(me);
                }
                reply = json(new JSONObject().put("result", "ok"));
            } else if (path.equals(Config.channel_info)) {
                reply = channelInfo(me);
            } else if (path.equals(ApiUrl.block_user)) {
                blocked.get(me).add(jsonBody(body).getString("targetid"));
                reply = json(new JSONObject().put("result", "ok"));
            } else if (path.equals(ApiUrl.unblock_user)) {
                blocked.get(me).remove(jsonBody(body).getString("targetid"));
                reply = json(new JSONObject().put("result", "ok"));
            } else if (path.equals(Config.message_send)) {
                reply = sendMessage(me, parts);
            } else if (path.equals(Config.message_status)) {
                reply = messageStatus(me);
            } else if (path.startsWith(Config.message_file)) {
                reply = files.get(path.substring(Config.message_file.length()));
            } else {
                reply = null;
            }
            if (reply == null) {
                send(exchange, 404, error("not found"));
            } else {
                send(exchange, 200, reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    /** Stores the profile fields, given as JSON or as multipart fields with the "image" file. */
    byte[] updateInfo(String me, Map<String, Part> parts, byte[] body) throws Exception {
        JSONObject user = users.get(me);
        if (parts == null) {
            JSONObject fields = jsonBody(body);
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, fields.get(key));
            }
        } else {
            for (Map.Entry<String, Part> part : parts.entrySet()) {
                if (part.getValue().filename != null) {
                    avatars.put(me, part.getValue().data);
                } else {
                    user.put(part.getKey(), part.getValue().text());
                }
            }
        }
        user.put("id", me);
        return json(new JSONObject().put("result", "ok"));
    }

    /** One entry per other user of each of the caller's channels. */
    byte[] channelInfo(String me) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<String>> channel : channels.entrySet()) {
            List<String> members = channel.getValue();
            if (!members.contains(me)) {
                continue;
            }
            for (String id : members) {
                if (id.equals(me)) {
                    continue;
                }
                JSONObject user = users.get(id);
                list.put(new JSONObject().put("id", id).put("channel_id", channel.getKey())
                        .put("isJoin", id.equals(members.get(0)) ? 0 : 1)
                        .put("name", user.optString("name"))
                        .put("image_id", Integer.parseInt(user.optString("image_id", "0"))));
            }
        }
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] sendMessage(String me, Map<String, Part> parts) throws Exception {
        Part file = parts.get("file");
        JSONObject msg = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("channel_id", parts.get("channel_id").text())
                .put("userid", me)
                .put("targetid", parts.get("targetid").text())
                .put("content", parts.get("content").text())
                .put("filename", file == null ? "" : file.filename)
                .put("_type", parts.containsKey("_type") ? Integer.parseInt(parts.get("_type").text()) : 0)
                .put("timestamp", System.currentTimeMillis() / 1000);
        if (file != null) {
            files.put(msg.getString("id"), file.data);
        }
        messages.add(msg);
        return json(msg);
    }

    /**
     * The messages to the caller not fetched yet, but for those of senders he blocked, and the ids
     * of the caller's messages fetched since his last call.
     */
    byte[] messageStatus(String me) throws Exception {
        JSONArray new_messages = new JSONArray();
        JSONArray status = new JSONArray();
        for (JSONObject msg : messages) {
            String id = msg.getString("id");
            if (msg.getString("targetid").equals(me) && !fetched.contains(id)
                    && !blocked.get(me).contains(msg.getString("userid"))) {
                fetched.add(id);
                new_messages.put(msg);
            } else if (msg.getString("userid").equals(me) && fetched.contains(id) && reported.add(id)) {
                status.put(id);
            }
        }
        return json(new JSONObject().put("messages", new_messages).put("status", status));
    }

    static JSONObject jsonBody(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static byte[] json(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] error(String text) {
        try {
            return json(new JSONObject().put("error", text));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static void send(HttpExchange exchange, int code, byte[] data) {
        try {
            exchange.sendResponseHeaders(code, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, Part> parseMultipart(String type, byte[] body) {
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0 && body[pos + boundary.length] != '-') {
            int start = pos + boundary.length + 2;
            int data_start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start) + 4;
            String headers = new String(body, start, data_start - start, StandardCharsets.UTF_8);
            int next = indexOf(body, boundary, data_start);
            Part part = new Part();
            Matcher filename = FILENAME.matcher(headers);
            part.filename = filename.find() ? filename.group(1) : null;
            part.data = Arrays.copyOfRange(body, data_start, next - 2);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
