package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's API server, which can't be had. A plain HTTP server on 127.0.0.1 that
 * keeps its records in memory, seeded from seed.json beside it, and answers the endpoints of the
 * app's *Service interfaces from them. The SMS carrying a phone code is a stand-in too: it is
 * printed to the log as "SMS phone code". Start: java stubserver.StubServer [port].
 */
public class StubServer {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String NONE = "NONE";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String[] ITEMS = {"rest", "nutrition", "workout", "stress_relieve"};

    /**
     * Every request as "METHOD /path?query", and every SMS as "SMS phone code", in order.
     */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private JsonObject settings;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final List<JsonObject> users = table("users");
    private final List<JsonObject> lessons = table("lessons");
    private final List<JsonObject> posts = table("posts");
    private final List<JsonObject> alarms = table("alarms");
    private final List<JsonObject> performs = table("performs");
    private final List<JsonObject> takes = table("takes");
    private final List<JsonObject> diaries = table("diaries");
    private final List<JsonObject> usages = table("usages");
    private final Set<String> generatedDays = new HashSet<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<Integer, byte[]> signatures = new HashMap<>();
    private int nextId = 1000;

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + stub.port() + "/api/");
    }

    /**
     * Port 0 takes a free one.
     */
    public StubServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Drops every record and reads the seed again.
     */
    public synchronized void reset() throws IOException {
        log.clear();
        tables.values().forEach(List::clear);
        generatedDays.clear();
        authCodes.clear();
        verifiedPhones.clear();
        signatures.clear();
        JsonObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        settings = seed.getAsJsonObject("settings");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            seedUser(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("lessons")) {
            lessons.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject post = daysAgo(e.getAsJsonObject());
            JsonArray comments = new JsonArray();
            if (post.has("comments")) {
                for (JsonElement c : post.getAsJsonArray("comments")) {
                    comments.add(daysAgo(c.getAsJsonObject()));
                }
            }
            post.add("comments", comments);
            post.add("answer", post.has("answer") ? daysAgo(post.getAsJsonObject("answer")) : JsonNull.INSTANCE);
            posts.add(post);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ----- seed

    private JsonObject daysAgo(JsonObject o) {
        if (o.has("days_ago")) {
            o.addProperty("created_at", LocalDate.now().minusDays(o.get("days_ago").getAsInt()).atTime(9, 30).format(DATE_TIME));
        }
        return o;
    }

    private void seedUser(JsonObject u) {
        for (String key : new ArrayList<>(u.keySet())) {
            if (key.endsWith("_days_ago")) {
                LocalDate day = LocalDate.now().minusDays(u.get(key).getAsInt());
                u.addProperty(key.replace("_days_ago", "_at"), day.atStartOfDay().format(DATE_TIME));
            }
        }
        users.add(u);
        if (!u.has("alarm")) {
            return;
        }
        JsonObject alarm = u.remove("alarm").getAsJsonObject();
        LocalDate since = LocalDate.now().minusDays(alarm.remove("since_days_ago").getAsInt());
        alarm.addProperty("id", nextId++);
        alarm.addProperty("user_id", id(u));
        alarm.addProperty("effective_from", since.atStartOfDay().format(DATE_TIME));
        alarms.add(alarm);
        for (JsonElement e : alarm.remove("history").getAsJsonArray()) {
            JsonObject h = e.getAsJsonObject();
            LocalDate day = LocalDate.now().minusDays(h.get("days_ago").getAsInt());
            ensureDay(u, day);
            JsonArray statuses = h.getAsJsonArray("performs");
            int i = 0;
            for (JsonObject p : dayRecords(performs, u, day)) {
                String status = statuses.get(i++ % statuses.size()).getAsString();
                for (String item : ITEMS) {
                    p.addProperty(item + "_perform_status", status);
                }
            }
            for (JsonObject t : dayRecords(takes, u, day)) {
                t.addProperty("take_status", h.get("take").getAsString());
            }
        }
    }

    // ----- HTTP

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Request {
        String method;
        String path;
        String host;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        JsonObject user;

        String param(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Fail(422, "필수 항목이 비어 있습니다: " + name);
            }
            return value;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Request r = parse(exchange);
            Object result;
            if (r.path.startsWith("files/")) {
                result = placeholderPng(r.path);
            } else {
                result = route(r);
            }
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = "image/png";
            } else {
                body = GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            body = message(f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 400;
            body = message("잘못된 요청입니다.").toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getRawPath();
        r.path = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            r.user = find(users, "token", authorization.substring(7));
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Text parts go to params, parts with a filename to files. ISO-8859-1 keeps one char per byte,
     * so offsets in the string are offsets in the body.
     */
    private static void parseMultipart(byte[] body, String boundary, Request r) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = raw.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length() + 2;
            int next = raw.indexOf("\r\n" + delimiter, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = raw.indexOf("\r\n\r\n", headerStart);
            String headers = raw.substring(headerStart, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[next - headerEnd - 4];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                if (headers.contains("filename=")) {
                    r.files.put(name.group(1), content);
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
    }

    // ----- routes

    private JsonElement route(Request r) {
        String call = r.method + " " + r.path;
        switch (call) {
            case "GET app/info":
                return appInfo(r);
            case "POST auth/device/send":
                return sendAuthCode(r);
            case "POST auth/device/auth":
                return verifyAuthCode(r);
            case "POST auth/register":
                return register(r);
            default:
                break;
        }
        if (r.user == null) {
            throw new Fail(401, "로그인이 필요합니다.");
        }
        switch (call) {
            case "GET me":
                return userJson(r.user);
            case "POST me/device":
                r.user.add("device", GSON.toJsonTree(r.params));
                return JsonNull.INSTANCE;
            case "POST me/alarms":
                return saveAlarm(r);
            case "GET me/alarms":
                return alarmMonth(r);
            case "GET me/alarms/day":
                return dayJson(r.user, LocalDate.parse(r.param("date")));
            case "POST me/surveys":
                return completeSurvey(r);
            case "GET me/lessons":
                return lessonList(r);
            case "GET diary/me/day":
                return diaryDay(r);
            case "GET diary/me":
                return diaryMonth(r);
            case "POST diary/me":
                return writeDiary(r);
            case "GET boards/talks":
                return talkPage(r);
            case "GET boards/questions":
                return questionList(r);
            case "POST boards/talks":
            case "POST boards/questions":
                return writePost(r, r.path.endsWith("talks") ? "TALK" : "QUESTION");
            case "POST statistics/research/usages":
                JsonObject usage = GSON.toJsonTree(r.params).getAsJsonObject();
                usage.addProperty("user_id", id(r.user));
                usages.add(usage);
                return JsonNull.INSTANCE;
            case "GET statistics/tutorial/more":
                r.user.addProperty("tutorial_views", r.user.has("tutorial_views") ? r.user.get("tutorial_views").getAsInt() + 1 : 1);
                return JsonNull.INSTANCE;
            default:
                break;
        }
        Integer id;
        if ((id = pathId(r, "POST", "me/alarms/performs/(\\d+)")) != null) {
            return editRecord(r, performs, id);
        }
        if ((id = pathId(r, "POST", "me/alarms/takes/(\\d+)")) != null) {
            return editRecord(r, takes, id);
        }
        if ((id = pathId(r, "GET", "me/lessons/(\\d+)")) != null) {
            return lessonDetail(r, id);
        }
        if ((id = pathId(r, "GET", "me/lessons/(\\d+)/completed")) != null) {
            lessonStatus(r.user).addProperty(String.valueOf(id(lesson(id))), "COMPLETED");
            return JsonNull.INSTANCE;
        }
        if ((id = pathId(r, "DELETE", "boards/talks/comments/(\\d+)")) != null) {
            return deleteComment(r, id);
        }
        if ((id = pathId(r, "GET", "boards/talks/(\\d+)")) != null) {
            return articleJson(post(id, "TALK", r.user), true);
        }
        if ((id = pathId(r, "GET", "boards/questions/(\\d+)")) != null) {
            return articleJson(post(id, "QUESTION", r.user), false);
        }
        if ((id = pathId(r, "POST", "boards/talks/(\\d+)/comments")) != null) {
            JsonObject comment = new JsonObject();
            comment.addProperty("id", nextId++);
            comment.addProperty("user_id", id(r.user));
            comment.addProperty("author", r.user.get("nickname").getAsString());
            comment.addProperty("content", r.param("content"));
            comment.addProperty("created_at", LocalDateTime.now().format(DATE_TIME));
            post(id, "TALK", r.user).getAsJsonArray("comments").add(comment);
            return JsonNull.INSTANCE;
        }
        if ((id = pathId(r, "POST", "boards/talks/(\\d+)")) != null) {
            JsonObject talk = ownTalk(r, id);
            talk.addProperty("title", r.param("title"));
            talk.addProperty("content", r.param("content"));
            return JsonNull.INSTANCE;
        }
        if ((id = pathId(r, "DELETE", "boards/talks/(\\d+)")) != null) {
            posts.remove(ownTalk(r, id));
            return JsonNull.INSTANCE;
        }
        throw new Fail(404, "요청한 주소를 찾을 수 없습니다.");
    }

    private static Integer pathId(Request r, String method, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(r.path);
        return r.method.equals(method) && m.matches() ? Integer.valueOf(m.group(1)) : null;
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    // ----- app and auth

    private JsonElement appInfo(Request r) {
        if (compareVersions(r.param("app_version"), settings.get("min_app_version").getAsString()) < 0) {
            throw new Fail(505, "지원하지 않는 앱 버전입니다.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("survey_step2_open_days", settings.get("survey_step2_open_days").getAsInt());
        o.addProperty("survey_step3_open_days", settings.get("survey_step3_open_days").getAsInt());
        return o;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private JsonElement sendAuthCode(Request r) {
        String phone = r.param("phone");
        String code = String.format("%04d", random.nextInt(10000));
        authCodes.put(phone, code);
        String sms = "SMS " + phone + " " + code;
        log.add(sms);
        System.out.println(sms);
        return JsonNull.INSTANCE;
    }

    private JsonElement verifyAuthCode(Request r) {
        String phone = r.param("phone");
        if (!r.param("auth_code").equals(authCodes.get(phone))) {
            throw new Fail(400, "인증번호가 일치하지 않습니다.");
        }
        authCodes.remove(phone);
        JsonObject user = find(users, "phone", phone);
        if (user == null) {
            verifiedPhones.add(phone);
            return authJson(null);
        }
        // A new device's login replaces the old token, which then answers 401.
        user.addProperty("token", UUID.randomUUID().toString());
        return authJson(user);
    }

    private JsonObject authJson(JsonObject user) {
        JsonObject o = new JsonObject();
        o.add("user", user == null ? JsonNull.INSTANCE : userJson(user));
        o.add("access_token", user == null ? JsonNull.INSTANCE : user.get("token"));
        return o;
    }

    private JsonElement register(Request r) {
        String phone = r.param("phone");
        if (!verifiedPhones.contains(phone)) {
            throw new Fail(403, "전화번호 인증이 필요합니다.");
        }
        if (find(users, "phone", phone) != null) {
            throw new Fail(409, "이미 가입된 전화번호입니다.");
        }
        byte[] signature = r.files.get("agreement_signature");
        if (signature == null || signature.length == 0) {
            throw new Fail(422, "연구 동의 서명이 필요합니다.");
        }
        String[] date = r.param("last_menstruation_date").split("-");
        LocalDate lastMenstruation = LocalDate.of(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId++);
        user.addProperty("phone", phone);
        user.addProperty("nickname", r.param("nickname"));
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("status", "WAITING");
        user.addProperty("last_menstruation_at", lastMenstruation.atStartOfDay().format(DATE_TIME));
        users.add(user);
        verifiedPhones.remove(phone);
        signatures.put(id(user), signature);
        return authJson(user);
    }

    public byte[] signatureOf(int userId) {
        return signatures.get(userId);
    }

    // ----- user

    private JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(u));
        o.addProperty("status", str(u, "status"));
        o.addProperty("disapproved_reason", str(u, "disapproved_reason"));
        o.addProperty("last_menstruation_at", str(u, "last_menstruation_at"));
        LocalDateTime now = LocalDateTime.now();
        JsonObject current = null, next = null;
        for (JsonObject alarm : alarms) {
            if (alarm.get("user_id").getAsInt() == id(u)) {
                if (LocalDateTime.parse(str(alarm, "effective_from"), DATE_TIME).isAfter(now)) {
                    next = alarm;
                } else {
                    current = alarm;
                }
            }
        }
        o.add("current_alarm", current == null ? JsonNull.INSTANCE : current);
        o.add("next_alarm", next == null ? JsonNull.INSTANCE : next);
        LocalDate today = LocalDate.now();
        ensureDay(u, today);
        JsonArray notPerformed = new JsonArray();
        for (JsonObject p : dayRecords(performs, u, today)) {
            if (!alarmAt(p).isAfter(now) && isUntouched(p)) {
                notPerformed.add(p);
            }
        }
        o.add("not_performed_today", notPerformed);
        JsonElement notTaken = JsonNull.INSTANCE;
        for (JsonObject t : dayRecords(takes, u, today)) {
            if (!alarmAt(t).isAfter(now) && NONE.equals(str(t, "take_status"))) {
                notTaken = t;
            }
        }
        o.add("not_take_today", notTaken);
        for (int step = 1; step <= 3; step++) {
            String status = str(u, "survey_" + step + "_status");
            o.addProperty("survey_" + step + "_status", status == null ? "TODO" : status);
            o.addProperty("survey_" + step + "_completed_at", str(u, "survey_" + step + "_completed_at"));
        }
        return o;
    }

    private static boolean isUntouched(JsonObject perform) {
        for (String item : ITEMS) {
            if (!NONE.equals(str(perform, item + "_perform_status"))) {
                return false;
            }
        }
        return true;
    }

    private JsonElement completeSurvey(Request r) {
        int step = Integer.parseInt(r.param("survey_step"));
        if (step < 1 || step > 3) {
            throw new Fail(422, "존재하지 않는 설문입니다.");
        }
        if (step > 1 && !r.files.containsKey("agreement_signature")) {
            throw new Fail(422, "기프티콘 지급을 위한 서명이 필요합니다.");
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        r.user.addProperty("survey_" + step + "_status", "DONE");
        r.user.addProperty("survey_" + step + "_completed_at", now);
        JsonObject o = new JsonObject();
        o.addProperty("completed_at", now);
        return o;
    }

    // ----- self-care alarms and records

    private JsonElement saveAlarm(Request r) {
        JsonObject alarm = new JsonObject();
        for (String item : ITEMS) {
            alarm.addProperty(item + "_name", r.param(item + "_name"));
        }
        int term = Integer.parseInt(r.param("alarm_term"));
        if (term < 2 || term > 6) {
            throw new Fail(422, "알림 간격은 2시간에서 6시간 사이여야 합니다.");
        }
        LocalTime wake = LocalTime.parse(r.param("sleep_end_time"));
        LocalTime.parse(r.param("sleep_start_time"));
        LocalTime.parse(r.param("supplement_take_term"));
        alarm.addProperty("alarm_term", term);
        for (String key : new String[]{"supplement_take_term", "sleep_start_time", "sleep_end_time"}) {
            alarm.addProperty(key, r.params.get(key));
        }
        alarm.addProperty("id", nextId++);
        alarm.addProperty("user_id", id(r.user));
        LocalDateTime now = LocalDateTime.now().withNano(0);
        boolean first = true;
        for (JsonObject old : new ArrayList<>(alarms)) {
            if (old.get("user_id").getAsInt() == id(r.user)) {
                first = false;
                // A pending setting that has not begun is replaced by this one.
                if (LocalDateTime.parse(str(old, "effective_from"), DATE_TIME).isAfter(now)) {
                    alarms.remove(old);
                }
            }
        }
        // The first setting takes effect now; a later one from the next wake-up.
        LocalDateTime from = now;
        if (!first) {
            from = LocalDate.now().atTime(wake);
            if (!from.isAfter(now)) {
                from = from.plusDays(1);
            }
        }
        alarm.addProperty("effective_from", from.format(DATE_TIME));
        alarms.add(alarm);
        return alarm;
    }

    private JsonObject settingFor(JsonObject user, LocalDate day) {
        JsonObject found = null;
        for (JsonObject alarm : alarms) {
            if (alarm.get("user_id").getAsInt() == id(user)
                    && LocalDateTime.parse(str(alarm, "effective_from"), DATE_TIME).isBefore(day.plusDays(1).atStartOfDay())) {
                found = alarm;
            }
        }
        return found;
    }

    /**
     * Makes a day's records once, from the setting in force that day: a perform record every
     * alarm_term hours from wake-up while before sleep start, and one take record at the tonic
     * time. Times before wake-up fall on the next morning. Nothing is made for future days, and a
     * day without a setting yet is made once one is in force.
     */
    private void ensureDay(JsonObject user, LocalDate day) {
        String key = id(user) + " " + day;
        if (day.isAfter(LocalDate.now()) || generatedDays.contains(key)) {
            return;
        }
        JsonObject alarm = settingFor(user, day);
        if (alarm == null) {
            return;
        }
        generatedDays.add(key);
        LocalDateTime from = LocalDateTime.parse(str(alarm, "effective_from"), DATE_TIME);
        int term = alarm.get("alarm_term").getAsInt();
        LocalDateTime wake = day.atTime(LocalTime.parse(str(alarm, "sleep_end_time")));
        LocalDateTime sleep = day.atTime(LocalTime.parse(str(alarm, "sleep_start_time")));
        if (!sleep.isAfter(wake)) {
            sleep = sleep.plusDays(1);
        }
        for (LocalDateTime at = wake.plusHours(term); at.isBefore(sleep); at = at.plusHours(term)) {
            if (at.isBefore(from)) {
                continue;
            }
            JsonObject p = record(alarm, day, at);
            for (String item : ITEMS) {
                p.addProperty(item + "_name", str(alarm, item + "_name"));
                p.addProperty(item + "_perform_status", NONE);
            }
            p.addProperty("alarm_term", term);
            p.addProperty("alarm_term_start_at", at.minusHours(term).format(DATE_TIME));
            p.addProperty("alarm_term_end_at", at.format(DATE_TIME));
            performs.add(p);
        }
        LocalDateTime tonic = day.atTime(LocalTime.parse(str(alarm, "supplement_take_term")));
        if (tonic.isBefore(wake)) {
            tonic = tonic.plusDays(1);
        }
        if (!tonic.isBefore(from)) {
            JsonObject t = record(alarm, day, tonic);
            t.addProperty("take_status", NONE);
            takes.add(t);
        }
    }

    private JsonObject record(JsonObject alarm, LocalDate day, LocalDateTime at) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty("alarm_id", id(alarm));
        o.addProperty("user_id", alarm.get("user_id").getAsInt());
        o.addProperty("day", day.toString());
        o.addProperty("alarm_at", at.format(DATE_TIME));
        return o;
    }

    private static LocalDateTime alarmAt(JsonObject record) {
        return LocalDateTime.parse(str(record, "alarm_at"), DATE_TIME);
    }

    private static List<JsonObject> dayRecords(List<JsonObject> records, JsonObject user, LocalDate day) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : records) {
            if (o.get("user_id").getAsInt() == id(user) && day.toString().equals(str(o, "day"))) {
                found.add(o);
            }
        }
        return found;
    }

    private static boolean isEditable(LocalDate day) {
        LocalDate today = LocalDate.now();
        return !day.isAfter(today) && !day.isBefore(today.minusDays(2));
    }

    private JsonObject dayJson(JsonObject user, LocalDate day) {
        ensureDay(user, day);
        List<JsonObject> dayPerforms = dayRecords(performs, user, day);
        List<JsonObject> dayTakes = dayRecords(takes, user, day);
        JsonObject o = new JsonObject();
        JsonObject alarm = dayPerforms.isEmpty() && dayTakes.isEmpty() ? null : settingFor(user, day);
        o.add("alarm", alarm == null ? JsonNull.INSTANCE : alarm);
        JsonArray performArray = new JsonArray();
        dayPerforms.forEach(performArray::add);
        o.add("performs", performArray);
        o.add("takes", dayTakes.isEmpty() ? JsonNull.INSTANCE : dayTakes.get(0));
        o.addProperty("is_editable", isEditable(day));
        o.add("points", alarm == null ? JsonNull.INSTANCE : points(dayPerforms, dayTakes));
        return o;
    }

    /**
     * Per item, the performed share of the day's alarms in percent; a TAKE counts for nutrition.
     */
    static JsonObject points(List<JsonObject> dayPerforms, List<JsonObject> dayTakes) {
        JsonObject o = new JsonObject();
        for (String item : ITEMS) {
            int done = 0, total = dayPerforms.size();
            for (JsonObject p : dayPerforms) {
                if ("PERFORM".equals(str(p, item + "_perform_status"))) {
                    done++;
                }
            }
            if (item.equals("nutrition")) {
                for (JsonObject t : dayTakes) {
                    total++;
                    if ("TAKE".equals(str(t, "take_status"))) {
                        done++;
                    }
                }
            }
            o.addProperty(item + "_perform_point", total == 0 ? 0 : Math.round(done * 100f / total));
        }
        return o;
    }

    /**
     * Every day of the month the request's year and month name, the 1st first.
     */
    private static List<LocalDate> monthDays(Request r) {
        LocalDate first = LocalDate.of(Integer.parseInt(r.param("year")), Integer.parseInt(r.param("month")), 1);
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            days.add(day);
        }
        return days;
    }

    private JsonElement alarmMonth(Request r) {
        JsonArray days = new JsonArray();
        for (LocalDate day : monthDays(r)) {
            days.add(dayJson(r.user, day));
        }
        return days;
    }

    private JsonElement editRecord(Request r, List<JsonObject> records, int id) {
        JsonObject record = find(records, "id", String.valueOf(id));
        if (record == null || record.get("user_id").getAsInt() != id(r.user)) {
            throw new Fail(404, "수행 기록을 찾을 수 없습니다.");
        }
        if (!isEditable(LocalDate.parse(str(record, "day")))) {
            throw new Fail(403, "2일 전 까지의 기록만 수정할 수 있습니다.");
        }
        for (Map.Entry<String, String> field : r.params.entrySet()) {
            if (record.has(field.getKey()) && field.getKey().endsWith("_status")) {
                record.addProperty(field.getKey(), field.getValue());
            }
        }
        return record;
    }

    // ----- lessons

    private JsonObject lessonStatus(JsonObject user) {
        if (!user.has("lesson_status")) {
            user.add("lesson_status", new JsonObject());
        }
        return user.getAsJsonObject("lesson_status");
    }

    private JsonObject lesson(int id) {
        JsonObject lesson = find(lessons, "id", String.valueOf(id));
        if (lesson == null) {
            throw new Fail(404, "강의를 찾을 수 없습니다.");
        }
        return lesson;
    }

    private JsonObject lessonJson(JsonObject user, JsonObject lesson, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(lesson));
        o.addProperty("lecture", lesson.get("lecture").getAsInt());
        o.addProperty("name", str(lesson, "name"));
        o.addProperty("thumbnail_url", "http://" + host + "/files/lesson_" + id(lesson) + "_thumbnail.png");
        String status = str(lessonStatus(user), String.valueOf(id(lesson)));
        o.addProperty("status", status == null ? NONE : status);
        return o;
    }

    private JsonElement lessonList(Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject lesson : lessons) {
            list.add(lessonJson(r.user, lesson, r.host));
        }
        return list;
    }

    private JsonElement lessonDetail(Request r, int id) {
        JsonObject lesson = lesson(id);
        JsonObject status = lessonStatus(r.user);
        if (!status.has(String.valueOf(id))) {
            status.addProperty(String.valueOf(id), "PROGRESS");
        }
        JsonObject o = lessonJson(r.user, lesson, r.host);
        JsonArray resources = new JsonArray();
        for (int page = 1; page <= lesson.get("pages").getAsInt(); page++) {
            JsonObject resource = new JsonObject();
            resource.addProperty("id", id * 100 + page);
            resource.addProperty("display_order", page);
            resource.addProperty("resource_url", "http://" + r.host + "/files/lesson_" + id + "_page_" + page + ".png");
            resources.add(resource);
        }
        o.add("resources", resources);
        return o;
    }

    /**
     * A plain placeholder that shows: one solid circle, its colour taken from the file name.
     */
    private static byte[] placeholderPng(String path) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillOval(60, 20, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new Fail(500, "이미지를 만들 수 없습니다.");
        }
        return out.toByteArray();
    }

    // ----- diary

    private JsonObject diaryOf(JsonObject user, LocalDate day) {
        for (JsonObject diary : diaries) {
            if (diary.get("user_id").getAsInt() == id(user) && str(diary, "written_at").startsWith(day.toString())) {
                return diary;
            }
        }
        return null;
    }

    private JsonElement diaryDay(Request r) {
        LocalDate day = LocalDate.parse(r.param("date"));
        JsonObject o = new JsonObject();
        JsonObject diary = diaryOf(r.user, day);
        o.add("diary", diary == null ? JsonNull.INSTANCE : diary);
        ensureDay(r.user, day);
        o.add("points", points(dayRecords(performs, r.user, day), dayRecords(takes, r.user, day)));
        return o;
    }

    private JsonElement diaryMonth(Request r) {
        JsonArray days = new JsonArray();
        for (LocalDate day : monthDays(r)) {
            JsonObject diary = diaryOf(r.user, day);
            days.add(diary == null ? JsonNull.INSTANCE : diary);
        }
        return days;
    }

    private JsonElement writeDiary(Request r) {
        LocalDate day = LocalDate.parse(r.param("written_at"));
        JsonObject diary = diaryOf(r.user, day);
        if (diary == null) {
            diary = new JsonObject();
            diary.addProperty("id", nextId++);
            diary.addProperty("user_id", id(r.user));
            diary.addProperty("create_at", LocalDateTime.now().format(DATE_TIME));
            diary.addProperty("written_at", day.atStartOfDay().format(DATE_TIME));
            diaries.add(diary);
        }
        for (String who : new String[]{"me", "baby"}) {
            if (r.params.containsKey(who)) {
                diary.addProperty(who, r.params.get(who));
            }
        }
        return JsonNull.INSTANCE;
    }

    // ----- boards

    private JsonObject boardJson(JsonObject post) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(post));
        o.addProperty("user_id", post.get("user_id").getAsInt());
        o.addProperty("user_nick_name", str(post, "author"));
        o.addProperty("comments_count", post.getAsJsonArray("comments").size());
        o.addProperty("type", str(post, "type"));
        o.addProperty("title", str(post, "title"));
        o.addProperty("content", str(post, "content"));
        o.addProperty("created_at", str(post, "created_at"));
        o.add("answer", post.get("answer").isJsonNull() ? JsonNull.INSTANCE : commentJson(post.getAsJsonObject("answer")));
        return o;
    }

    private static JsonObject commentJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(c));
        o.addProperty("user_id", c.get("user_id").getAsInt());
        o.addProperty("user_nick_name", str(c, "author"));
        o.addProperty("content", str(c, "content"));
        o.addProperty("created_at", str(c, "created_at"));
        o.addProperty("is_admin", c.has("is_admin") ? c.get("is_admin").getAsInt() : 0);
        return o;
    }

    private JsonObject articleJson(JsonObject post, boolean withComments) {
        JsonObject o = boardJson(post);
        JsonArray comments = new JsonArray();
        if (withComments) {
            for (JsonElement c : post.getAsJsonArray("comments")) {
                comments.add(commentJson(c.getAsJsonObject()));
            }
        }
        o.add("comments", comments);
        return o;
    }

    /**
     * Notices of the board first, then the newest posts; questions only the user's own.
     */
    private List<JsonObject> board(String board, JsonObject user) {
        List<JsonObject> notices = new ArrayList<>(), items = new ArrayList<>();
        for (JsonObject post : posts) {
            if (board.equals(str(post, "board"))) {
                if ("NOTICE".equals(str(post, "type"))) {
                    notices.add(post);
                } else if (board.equals("TALK") || post.get("user_id").getAsInt() == id(user)) {
                    items.add(0, post);
                }
            }
        }
        notices.addAll(items);
        return notices;
    }

    private JsonObject post(int id, String board, JsonObject user) {
        for (JsonObject post : board(board, user)) {
            if (id(post) == id) {
                return post;
            }
        }
        throw new Fail(404, "게시글을 찾을 수 없습니다.");
    }

    private JsonObject ownTalk(Request r, int id) {
        JsonObject talk = post(id, "TALK", r.user);
        if (talk.get("user_id").getAsInt() != id(r.user)) {
            throw new Fail(403, "본인이 작성한 글만 수정하거나 삭제할 수 있습니다.");
        }
        return talk;
    }

    private JsonElement talkPage(Request r) {
        int page = Integer.parseInt(r.param("page"));
        List<JsonObject> all = board("TALK", r.user);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * 10; i < Math.min(page * 10, all.size()); i++) {
            items.add(boardJson(all.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("current_page", page);
        o.addProperty("has_more_pages", page * 10 < all.size());
        o.add("items", items);
        return o;
    }

    private JsonElement questionList(Request r) {
        JsonArray items = new JsonArray();
        for (JsonObject post : board("QUESTION", r.user)) {
            items.add(boardJson(post));
        }
        return items;
    }

    private JsonElement writePost(Request r, String board) {
        JsonObject post = new JsonObject();
        post.addProperty("id", nextId++);
        post.addProperty("board", board);
        post.addProperty("type", board);
        post.addProperty("user_id", id(r.user));
        post.addProperty("author", str(r.user, "nickname"));
        post.addProperty("title", r.param("title"));
        post.addProperty("content", r.param("content"));
        post.addProperty("created_at", LocalDateTime.now().format(DATE_TIME));
        post.add("comments", new JsonArray());
        post.add("answer", JsonNull.INSTANCE);
        posts.add(post);
        return JsonNull.INSTANCE;
    }

    private JsonElement deleteComment(Request r, int id) {
        for (JsonObject post : posts) {
            JsonArray comments = post.getAsJsonArray("comments");
            for (int i = 0; i < comments.size(); i++) {
                JsonObject c = comments.get(i).getAsJsonObject();
                if (id(c) == id) {
                    if (c.get("user_id").getAsInt() != id(r.user)) {
                        throw new Fail(403, "본인이 작성한 댓글만 삭제할 수 있습니다.");
                    }
                    comments.remove(i);
                    return JsonNull.INSTANCE;
                }
            }
        }
        throw new Fail(404, "댓글을 찾을 수 없습니다.");
    }

    private List<JsonObject> table(String name) {
        List<JsonObject> table = new ArrayList<>();
        tables.put(name, table);
        return table;
    }

    /**
     * The live records, for a test or a run to read, or to change as an admin would: "settings",
     * "users", "lessons", "posts", "alarms", "performs", "takes", "diaries" or "usages".
     */
    public List<JsonObject> records(String name) {
        return name.equals("settings") ? Collections.singletonList(settings) : tables.get(name);
    }
}
