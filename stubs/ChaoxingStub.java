// Stand-in server, for tests and tries only: it replaces the course platform's hosts (sign-in,
// user info, courses, activities, sign-in and answer calls, upload and images, tasks) and the
// cloud-sign host api.cloudsign.example, which cannot be reached here. The sign-in part is a plain
// stand-in of a sign-in service: a password check and a QR code that the stand-in's own scan call
// marks as scanned. Everything else is computed from its state, which starts from the data file
// (stubs/data.txt, or the system property stub.data) and is kept in memory.
// The app reaches it through the system property chaoxing.server (see MyHttp); image loads come
// through http.proxyHost/http.proxyPort, so absolute-form request lines are answered too.
// Start: java stubs/ChaoxingStub.java [port] [data file]    or, from Java: new ChaoxingStub().start(0)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ChaoxingStub {
    public final List<String[]> accounts = new ArrayList<>();
    public final List<String[]> courses = new ArrayList<>();
    public final List<String[]> actives = new ArrayList<>();
    public final List<String[]> tasks = new ArrayList<>();
    /** activeId -> uids that answered, in order; "activeId uid" -> the sign call's address|objectId. */
    public final Map<String, List<String>> answers = new HashMap<>();
    public final Map<String, String> signs = new HashMap<>();
    /** QR uuid -> phone that scanned it ("" while not scanned). */
    public final Map<String, String> qrCodes = new HashMap<>();
    /** objectId -> stored file. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Cloud sign, per phone: its course ids, and its settings (qq, address, pic). */
    public final Map<String, List<String>> cloudCourses = new HashMap<>();
    public final Map<String, Map<String, String>> cloudInfo = new HashMap<>();
    private HttpServer server;

    public ChaoxingStub() throws IOException {
        this(Path.of(System.getProperty("stub.data", "stubs/data.txt")));
    }

    public ChaoxingStub(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\\|");
            switch (line.startsWith("#") ? "" : f[0]) {
                case "account": accounts.add(f); break;
                case "course": courses.add(f); files.put("cover" + f[2], png(new Color(0x2E7D32))); break;
                case "active": actives.add(f); break;
                case "task": tasks.add(f); break;
                default: break;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ChaoxingStub stub = args.length > 1 ? new ChaoxingStub(Path.of(args[1])) : new ChaoxingStub();
        System.out.println("stand-in listening at " + stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and answers the address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String[] user = user(ex.getRequestHeaders().getFirst("cookie"));
            synchronized (this) {
                route(ex, path, q, user);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, String[] user) throws IOException {
        String uid = user == null ? "" : user[3];
        switch (path) {
            case "/api/login": {
                String[] account = find(accounts, 1, q.get("name"));
                if (account == null) {
                    json(ex, "{\"result\":false,\"mes\":\"用户不存在\"}");
                } else if (!account[2].equals(q.get("pwd"))) {
                    json(ex, "{\"result\":false,\"mes\":\"密码错误\"}");
                } else {
                    login(ex, account, "{\"result\":true,\"mes\":\"登录成功\"}");
                }
                return;
            }
            case "/api/qr/create": {
                String uuid = UUID.randomUUID().toString().replace("-", "");
                qrCodes.put(uuid, "");
                json(ex, "{\"uuid\":\"" + uuid + "\"}");
                return;
            }
            case "/api/qr/img":
                send(ex, qrCodes.containsKey(q.get("uuid")) ? 200 : 404, "image/png", png(Color.BLACK));
                return;
            case "/api/qr/scan": {
                boolean known = qrCodes.containsKey(q.get("uuid")) && find(accounts, 1, q.get("phone")) != null;
                if (known) {
                    qrCodes.put(q.get("uuid"), q.get("phone"));
                }
                json(ex, "{\"status\":" + known + "}");
                return;
            }
            case "/api/qr/status": {
                String phone = qrCodes.getOrDefault(q.get("uuid"), "");
                if (phone.isEmpty()) {
                    json(ex, "{\"status\":false,\"mes\":\"未扫描\"}");
                } else {
                    qrCodes.remove(q.get("uuid"));
                    login(ex, find(accounts, 1, phone), "{\"status\":true,\"phone\":\"" + phone + "\"}");
                }
                return;
            }
            case "/apis/login/userInfo":
                json(ex, user == null ? "{\"result\":0}" : "{\"result\":1,\"msg\":{\"name\":\"" + user[4] + "\",\"schoolname\":\""
                        + user[5] + "\",\"phone\":\"" + user[1] + "\",\"pic\":\"http://p.ananas.chaoxing.com/star3/origin/cover2001.png\"}}");
                return;
            case "/mycourse/backclazzdata": {
                if (user == null) {
                    json(ex, "{\"result\":0,\"msg\":\"请重新登录\"}");
                    return;
                }
                StringBuilder list = new StringBuilder();
                for (String[] c : courses) {
                    if (c[6].equals(user[1])) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"content\":{\"id\":\"").append(c[1]).append("\",\"cpi\":\"").append(c[4])
                                .append("\",\"roletype\":\"").append(c[5]).append("\",\"course\":{\"data\":[{\"id\":\"").append(c[2])
                                .append("\",\"name\":\"").append(c[3]).append("\",\"imageurl\":\"http://p.ananas.chaoxing.com/star3/origin/cover")
                                .append(c[2]).append(".png\"}]}}}");
                    }
                }
                json(ex, "{\"result\":1,\"channelList\":[" + list + "]}");
                return;
            }
            case "/mycourse/tasklist": {
                StringBuilder list = new StringBuilder();
                for (String[] t : tasks) {
                    if (user != null && t[1].equals(q.get("classId"))) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"group\":\"").append(t[2]).append("\",\"title\":\"")
                                .append(t[3]).append("\",\"status\":\"").append(t[4]).append("\"}");
                    }
                }
                json(ex, user == null ? "{\"result\":0}" : "{\"result\":1,\"data\":[" + list + "]}");
                return;
            }
            case "/ppt/activeAPI/taskactivelist": {
                StringBuilder list = new StringBuilder();
                for (String[] a : actives) {
                    if (a[2].equals(q.get("courseId")) && a[3].equals(q.get("classId"))) {
                        list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(a[1]).append("\",\"activeType\":\"").append(a[4])
                                .append("\",\"nameOne\":\"").append(a[5]).append("\",\"status\":\"").append(a[6]).append("\"}");
                    }
                }
                json(ex, user == null ? "{\"status\":\"0\"}" : "{\"status\":\"1\",\"activeList\":[" + list + "]}");
                return;
            }
            case "/widget/pcpick/stu/index": {
                StringBuilder page = new StringBuilder("<html><body><div id=\"startList\">");
                for (String[] a : actives) {
                    if (a[2].equals(q.get("courseId")) && a[3].equals(q.get("jclassId")) && "4".equals(a[4]) && "1".equals(a[6])) {
                        page.append("<div class=\"Mct\" onclick=\"activeDetail(").append(a[1]).append(",2)\"><span class=\"green\">抢答</span>")
                                .append(a[5]).append("</div>");
                    }
                }
                send(ex, 200, "text/html; charset=utf-8", (page + "</div></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/pptAnswer/stuAnswer": {
                String[] active = find(actives, 1, q.get("answerId"));
                if (user == null || active == null || !"1".equals(active[6])) {
                    send(ex, 200, "text/html; charset=utf-8", "<p>抢答已结束</p>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                List<String> given = answers.computeIfAbsent(active[1], k -> new ArrayList<>());
                if (!given.contains(uid)) {
                    given.add(uid);
                }
                send(ex, 200, "text/html; charset=utf-8", ("<p>我的排名：" + (given.indexOf(uid) + 1) + "</p>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/pptSign/stuSignajax": {
                String[] active = find(actives, 1, q.get("activeId"));
                String key = q.get("activeId") + " " + uid;
                String answer = user == null ? "请先登录" : active == null || !"1".equals(active[6]) ? "签到已结束"
                        : signs.containsKey(key) ? "您已签到过了" : "success";
                if ("success".equals(answer)) {
                    signs.put(key, q.getOrDefault("address", "") + "|" + q.getOrDefault("objectId", ""));
                }
                send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/api/token/uservalid":
                json(ex, user == null ? "{\"result\":false}" : "{\"result\":true,\"_token\":\"t" + uid + "\"}");
                return;
            case "/upload": {
                byte[] file = filePart(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
                if (!("t" + uid).equals(q.get("_token")) || file == null) {
                    json(ex, "{\"result\":false,\"msg\":\"上传失败\"}");
                    return;
                }
                String objectId = UUID.randomUUID().toString().replace("-", "");
                files.put(objectId, file);
                json(ex, "{\"result\":true,\"objectId\":\"" + objectId + "\"}");
                return;
            }
            default:
                break;
        }
        Matcher image = Pattern.compile("/star3/origin/(\\w+)\\.png").matcher(path);
        if (image.matches()) {
            byte[] file = files.get(image.group(1));
            send(ex, file == null ? 404 : 200, "image/png", file == null ? new byte[0] : file);
            return;
        }
        cloud(ex, path, q);
    }

    /** The cloud-sign host: each phone's courses, QQ, address and picture. */
    private void cloud(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String phone = q.getOrDefault("phone", "");
        if (phone.isEmpty() && path.matches("/(addCourse|getCourse|removeCourse|upInfo|addQQ)")) {
            json(ex, "{\"status\":false,\"mes\":\"手机号不能为空\"}");
            return;
        }
        List<String> mine = cloudCourses.computeIfAbsent(phone, k -> new ArrayList<>());
        Map<String, String> info = cloudInfo.computeIfAbsent(phone, k -> new HashMap<>());
        switch (path) {
            case "/addCourse":
                if (find(courses, 2, q.get("cid")) == null) {
                    json(ex, "{\"status\":false,\"mes\":\"课程不存在\"}");
                } else if (mine.contains(q.get("cid"))) {
                    json(ex, "{\"status\":true,\"mes\":\"课程已在云签中\"}");
                } else {
                    mine.add(q.get("cid"));
                    json(ex, "{\"status\":true,\"mes\":\"添加成功\"}");
                }
                return;
            case "/getCourse": {
                StringBuilder list = new StringBuilder();
                for (String cid : mine) {
                    String[] c = find(courses, 2, cid);
                    list.append(list.length() == 0 ? "" : ",").append("{\"cid\":\"").append(cid).append("\",\"classid\":\"").append(c[1])
                            .append("\",\"name\":\"").append(c[3]).append("\",\"pic\":\"http://p.ananas.chaoxing.com/star3/origin/cover")
                            .append(cid).append(".png\"}");
                }
                json(ex, "{\"status\":true,\"mes\":\"ok\",\"data\":[" + list + "]}");
                return;
            }
            case "/removeCourse":
                json(ex, mine.remove(q.get("cid")) ? "{\"status\":true,\"mes\":\"删除成功\"}" : "{\"status\":false,\"mes\":\"课程不在云签中\"}");
                return;
            case "/upInfo":
                if (!"pic".equals(q.get("info")) && !"address".equals(q.get("info"))) {
                    json(ex, "{\"status\":false,\"mes\":\"未知的设置\"}");
                    return;
                }
                info.put(q.get("info"), q.getOrDefault(q.get("info"), ""));
                json(ex, "{\"status\":true,\"mes\":\"修改成功\"}");
                return;
            case "/addQQ":
                info.put("qq", q.getOrDefault("qq", ""));
                json(ex, "{\"status\":true,\"mes\":\"QQ绑定成功\"}");
                return;
            default:
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange ex, String[] account, String body) throws IOException {
        ex.getResponseHeaders().add("Set-Cookie", "_uid=" + account[3] + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "vc3=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        json(ex, body);
    }

    private String[] user(String cookie) {
        Matcher m = Pattern.compile("_uid=(\\d+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? find(accounts, 3, m.group(1)) : null;
    }

    private static String[] find(List<String[]> rows, int field, String value) {
        for (String[] row : rows) {
            if (row[field].equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"file\"")) {
                return part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(color);
        g.fillRect(8, 8, 48, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
