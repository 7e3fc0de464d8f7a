/*
 * Host-side stand-in for the Google Drive REST v2 and Google Calendar API v3 servers, for runs and
 * tests under Robolectric. It serves, on 127.0.0.1 (any free port), exactly the calls the app's
 * Drive v2 and Calendar v3 clients make once their builders get this server's root URL:
 *   Drive:    GET    drive/v2/files?q=&maxResults=&pageToken=      files.list
 *             POST   drive/v2/files                                files.insert, metadata only
 *             POST   upload/drive/v2/files?uploadType=resumable    files.insert with media, then
 *             PUT    upload/drive/v2/files?upload_id=..            the content (Content-Range chunks)
 *             POST   upload/drive/v2/files?uploadType=multipart|media
 *             GET    drive/v2/files/{id}                           files.get (metadata)
 *             GET    [download/]drive/v2/files/{id}?alt=media      content (Range requests)
 *             DELETE drive/v2/files/{id}                           files.delete (folders with their contents)
 *   Calendar: GET    calendar/v3/calendars/{calendarId}/events     events.list (timeMin/timeMax/maxResults/pageToken)
 * Drive files live in memory, per server instance. Calendar events are computed from the rules in
 * holidays.tsv next to this file (loaded from the project dir, as tests run there).
 * Authorization headers are not checked.
 */
package com.garvevik.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class GoogleStandInServer {

    /** Holiday rules, relative to the project dir (Maven copies no non-Java file from a source root). */
    public static final String HOLIDAY_FILE = "stubs/host/com/garvevik/host/holidays.tsv";
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String HOLIDAY_SUFFIX = "#holiday@group.v.calendar.google.com";
    private static final int DRIVE_DEFAULT_PAGE = 100;      // files.list maxResults default
    private static final int DRIVE_MAX_PAGE = 1000;
    private static final int CALENDAR_DEFAULT_PAGE = 250;   // events.list maxResults default
    private static final int CALENDAR_MAX_PAGE = 2500;
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String ID_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-";

    /** One stored Drive file or folder; content is null for folders. */
    private static final class DriveFile {
        String id;
        String title;
        String mimeType;
        String description;
        List<String> parents = new ArrayList<>();
        long created;
        long modified;
        byte[] content;
    }

    /** A resumable upload session: metadata from the initiation, bytes received so far. */
    private static final class Upload {
        JsonObject metadata;
        String contentType;
        long total = -1;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** One holiday rule of holidays.tsv: a month-day, or an offset from Easter Sunday. */
    private static final class HolidayRule {
        int month;
        int day;
        Integer easterOffset;
        String name;

        LocalDate dateIn(int year) {
            return easterOffset != null ? easterSunday(year).plusDays(easterOffset) : LocalDate.of(year, month, day);
        }
    }

    /** An error answered in Google's JSON error format. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** What a handler answers. */
    private static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(JsonElement json) {
            Reply r = new Reply();
            r.body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply empty(int status) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = null;
            return r;
        }
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Random random = new Random();
    private final String rootFolderId = newId();
    private Map<String, List<HolidayRule>> holidays;
    private HttpServer server;
    private ExecutorService executor;
    private String rootUrl;
    private int drivePageSize = DRIVE_DEFAULT_PAGE;

    // ---------------------------------------------------------------------------------------------
    // Life cycle and accessors for tests

    /** Starts on 127.0.0.1 at a free port; returns the root URL for the builders' setRootUrl. */
    public synchronized String start() throws IOException {
        if (server != null) {
            return rootUrl;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "google-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return rootUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized String getRootUrl() {
        return rootUrl;
    }

    /** Id of the Drive root folder ("My Drive"); also reachable as the alias "root". */
    public String getRootFolderId() {
        return rootFolderId;
    }

    /** Page size files.list uses when the request sets no maxResults (Drive's default is 100). */
    public synchronized void setDrivePageSize(int size) {
        drivePageSize = size;
    }

    /** "METHOD path?query" of every request so far, oldest first. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Id of the first file reached from the root by these titles (e.g. "Habitx", "backup"), or null. */
    public synchronized String findId(String... titles) {
        String parent = rootFolderId;
        for (String title : titles) {
            String found = null;
            for (DriveFile f : files.values()) {
                if (f.parents.contains(parent) && f.title.equals(title)) {
                    found = f.id;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            parent = found;
        }
        return parent;
    }

    /** Titles of the files and folders directly in a folder ("root" allowed), in creation order. */
    public synchronized List<String> listTitles(String folderId) {
        String parent = resolveAlias(folderId);
        List<String> titles = new ArrayList<>();
        for (DriveFile f : files.values()) {
            if (f.parents.contains(parent)) {
                titles.add(f.title);
            }
        }
        return titles;
    }

    /** The metadata files.get answers for this id, or null when there is no such file. */
    public synchronized JsonObject getMetadata(String fileId) {
        DriveFile f = files.get(resolveAlias(fileId));
        return f == null ? null : toJson(f);
    }

    /** Stored content of a file (null for folders and unknown ids). */
    public synchronized byte[] getContent(String fileId) {
        DriveFile f = files.get(fileId);
        return f == null || f.content == null ? null : f.content.clone();
    }

    /** Puts a folder on the Drive as if a client had created it; parentId null = root. */
    public synchronized String createFolder(String parentId, String title) {
        return store(title, FOLDER_MIME, null, parentId, null).id;
    }

    /** Puts a file with content on the Drive as if a client had uploaded it; parentId null = root. */
    public synchronized String createFile(String parentId, String title, String description, byte[] content) {
        return store(title, null, description, parentId, content.clone()).id;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            synchronized (this) {
                requestLog.add(method + " " + exchange.getRequestURI());
            }
            List<String> path = pathSegments(exchange.getRequestURI().getRawPath());
            Map<String, String> query = parseQuery(rawQuery);
            byte[] body = readBody(exchange);
            Reply reply;
            try {
                reply = route(method, path, query, exchange.getRequestHeaders(), body);
            } catch (ApiError e) {
                reply = errorReply(e.code, e.reason, e.getMessage());
            } catch (RuntimeException e) {
                reply = errorReply(500, "backendError", String.valueOf(e));
            }
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, List<String> path, Map<String, String> query, Headers headers, byte[] body)
            throws ApiError {
        int n = path.size();
        if (n >= 3 && path.get(0).equals("drive") && path.get(1).equals("v2") && path.get(2).equals("files")) {
            if (n == 3 && method.equals("GET")) {
                return listFiles(query);
            }
            if (n == 3 && method.equals("POST")) {
                return Reply.json(toJson(insert(parseJsonObject(body), null, null)));
            }
            if (n == 4 && method.equals("GET")) {
                return "media".equals(query.get("alt")) ? download(path.get(3), headers) : getFile(path.get(3));
            }
            if (n == 4 && method.equals("DELETE")) {
                return deleteFile(path.get(3));
            }
        }
        if (n == 5 && path.get(0).equals("download") && path.subList(1, 4).equals(Arrays.asList("drive", "v2", "files"))
                && method.equals("GET") && "media".equals(query.get("alt"))) {
            return download(path.get(4), headers);
        }
        if (n == 4 && path.subList(0, 4).equals(Arrays.asList("upload", "drive", "v2", "files"))) {
            if (method.equals("POST")) {
                return startUpload(query, headers, body);
            }
            if (method.equals("PUT") && query.containsKey("upload_id")) {
                return continueUpload(query.get("upload_id"), headers, body);
            }
        }
        if (n == 5 && path.get(0).equals("calendar") && path.get(1).equals("v3") && path.get(2).equals("calendars")
                && path.get(4).equals("events") && method.equals("GET")) {
            return listEvents(path.get(3), query);
        }
        throw new ApiError(404, "notFound", "Not Found: " + method + " /" + String.join("/", path));
    }

    // ---------------------------------------------------------------------------------------------
    // Drive

    private Reply listFiles(Map<String, String> query) throws ApiError {
        Predicate<DriveFile> filter = query.containsKey("q") ? new DriveQuery(query.get("q")).parse() : f -> true;
        List<DriveFile> matches = new ArrayList<>();
        int pageSize;
        synchronized (this) {
            pageSize = drivePageSize;
            for (DriveFile f : files.values()) {
                if (filter.test(f)) {
                    matches.add(f);
                }
            }
        }
        if (query.containsKey("maxResults")) {
            pageSize = Math.min(parseInt(query.get("maxResults"), "maxResults"), DRIVE_MAX_PAGE);
        }
        int offset = query.containsKey("pageToken") ? parsePageToken(query.get("pageToken")) : 0;
        JsonArray items = new JsonArray();
        synchronized (this) {
            for (int i = offset; i < matches.size() && i < offset + pageSize; i++) {
                items.add(toJson(matches.get(i)));
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        if (offset + pageSize < matches.size()) {
            list.addProperty("nextPageToken", pageToken(offset + pageSize));
        }
        list.add("items", items);
        return Reply.json(list);
    }

    private synchronized Reply getFile(String id) throws ApiError {
        return Reply.json(toJson(existing(id)));
    }

    private Reply download(String id, Headers headers) throws ApiError {
        byte[] content;
        synchronized (this) {
            DriveFile f = existing(id);
            if (f.content == null) {
                throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
            }
            content = f.content;
        }
        Reply reply = new Reply();
        reply.contentType = "application/octet-stream";
        String range = headers.getFirst("Range");
        if (range == null || content.length == 0) {
            reply.body = content;
            return reply;
        }
        // Range "bytes=first-last" or "bytes=first-", as MediaHttpDownloader asks for chunks.
        String spec = range.trim();
        if (!spec.startsWith("bytes=") || spec.indexOf('-') < 0) {
            throw new ApiError(400, "badRequest", "Bad Range header: " + range);
        }
        String[] ends = spec.substring(6).split("-", -1);
        long first = parseLong(ends[0], "Range");
        long last = ends[1].isEmpty() ? content.length - 1 : Math.min(parseLong(ends[1], "Range"), content.length - 1);
        if (first >= content.length || first > last) {
            throw new ApiError(416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
        }
        reply.status = 206;
        reply.body = Arrays.copyOfRange(content, (int) first, (int) last + 1);
        reply.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        return reply;
    }

    private synchronized Reply deleteFile(String id) throws ApiError {
        DriveFile f = existing(id);
        removeTree(f.id);
        return Reply.empty(204);
    }

    /** Removes a file and, for a folder, everything that has no parent left. */
    private void removeTree(String id) {
        files.remove(id);
        List<DriveFile> children = new ArrayList<>();
        for (DriveFile f : files.values()) {
            if (f.parents.remove(id) && f.parents.isEmpty()) {
                children.add(f);
            }
        }
        for (DriveFile child : children) {
            removeTree(child.id);
        }
    }

    private Reply startUpload(Map<String, String> query, Headers headers, byte[] body) throws ApiError {
        String type = query.get("uploadType");
        if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.metadata = parseJsonObject(body);
            upload.contentType = headers.getFirst("X-Upload-Content-Type");
            String length = headers.getFirst("X-Upload-Content-Length");
            if (length != null) {
                upload.total = parseLong(length, "X-Upload-Content-Length");
            }
            String uploadId;
            synchronized (this) {
                uploadId = newId();
                uploads.put(uploadId, upload);
            }
            Reply reply = Reply.empty(200);
            reply.headers.put("Location", rootUrl + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
            return reply;
        }
        if ("multipart".equals(type)) {
            List<byte[][]> parts = multipartParts(headers.getFirst("Content-Type"), body);
            if (parts.size() != 2) {
                throw new ApiError(400, "badContent", "Multipart upload needs a metadata part and a media part.");
            }
            JsonObject metadata = parseJsonObject(parts.get(0)[1]);
            String mediaType = headerValue(new String(parts.get(1)[0], StandardCharsets.UTF_8), "Content-Type");
            return Reply.json(toJson(insert(metadata, mediaType, parts.get(1)[1])));
        }
        if ("media".equals(type)) {
            return Reply.json(toJson(insert(new JsonObject(), headers.getFirst("Content-Type"), body)));
        }
        throw new ApiError(400, "invalid", "Invalid upload type: " + type);
    }

    private Reply continueUpload(String uploadId, Headers headers, byte[] body) throws ApiError {
        Upload upload;
        synchronized (this) {
            upload = uploads.get(uploadId);
        }
        if (upload == null) {
            throw new ApiError(404, "notFound", "No upload session " + uploadId);
        }
        synchronized (upload) {
            String range = headers.getFirst("Content-Range");
            if (range == null) {
                upload.received.write(body, 0, body.length);
                upload.total = upload.received.size();
            } else {
                // "bytes first-last/total", "bytes first-last/*" or "bytes */total" (status query / empty file)
                String spec = range.trim();
                if (!spec.startsWith("bytes ") || spec.indexOf('/') < 0) {
                    throw new ApiError(400, "badRequest", "Bad Content-Range: " + range);
                }
                String bytes = spec.substring(6, spec.indexOf('/'));
                String total = spec.substring(spec.indexOf('/') + 1);
                if (!total.equals("*")) {
                    upload.total = parseLong(total, "Content-Range");
                }
                if (!bytes.equals("*")) {
                    long first = parseLong(bytes.substring(0, bytes.indexOf('-')), "Content-Range");
                    if (first != upload.received.size()) {
                        throw new ApiError(400, "badRequest", "Chunk starts at " + first + ", expected " + upload.received.size());
                    }
                    upload.received.write(body, 0, body.length);
                }
            }
            if (upload.total >= 0 && upload.received.size() >= upload.total) {
                synchronized (this) {
                    uploads.remove(uploadId);
                }
                return Reply.json(toJson(insert(upload.metadata, upload.contentType, upload.received.toByteArray())));
            }
            // Not complete yet: 308 "Resume Incomplete" with what has arrived.
            Reply reply = Reply.empty(308);
            if (upload.received.size() > 0) {
                reply.headers.put("Range", "bytes=0-" + (upload.received.size() - 1));
            }
            return reply;
        }
    }

    /** files.insert: title, mimeType, description and parents[].id from the metadata. */
    private synchronized DriveFile insert(JsonObject metadata, String mediaType, byte[] content) throws ApiError {
        String title = string(metadata, "title");
        String mimeType = string(metadata, "mimeType");
        List<String> parents = new ArrayList<>();
        if (metadata.has("parents") && metadata.get("parents").isJsonArray()) {
            for (JsonElement p : metadata.getAsJsonArray("parents")) {
                String id = string(p.getAsJsonObject(), "id");
                DriveFile parent = id == null ? null : files.get(resolveAlias(id));
                if (parent == null && !rootFolderId.equals(resolveAlias(id))) {
                    throw new ApiError(404, "notFound", "File not found: " + id);
                }
                if (parent != null && !FOLDER_MIME.equals(parent.mimeType)) {
                    throw new ApiError(400, "invalidParent", "The parent is not a folder: " + id);
                }
                parents.add(resolveAlias(id));
            }
        }
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = mediaType;
        }
        if (content == null && !FOLDER_MIME.equals(mimeType)) {
            content = new byte[0];
        }
        DriveFile f = store(title == null ? "Untitled" : title, mimeType, string(metadata, "description"), null, content);
        if (!parents.isEmpty()) {
            f.parents = parents;
        }
        return f;
    }

    private synchronized DriveFile store(String title, String mimeType, String description, String parentId,
                                         byte[] content) {
        DriveFile f = new DriveFile();
        f.id = newId();
        f.title = title;
        f.mimeType = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        f.description = description;
        f.parents.add(parentId == null ? rootFolderId : resolveAlias(parentId));
        f.created = f.modified = System.currentTimeMillis();
        f.content = content;
        files.put(f.id, f);
        return f;
    }

    private DriveFile existing(String id) throws ApiError {
        DriveFile f = files.get(resolveAlias(id));
        if (f == null) {
            throw new ApiError(404, "notFound", "File not found: " + id);
        }
        return f;
    }

    private String resolveAlias(String id) {
        return "root".equals(id) ? rootFolderId : id;
    }

    /** A Drive v2 File resource as the client reads it (int64 fileSize as a JSON string). */
    private JsonObject toJson(DriveFile f) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", f.id);
        json.addProperty("title", f.title);
        json.addProperty("mimeType", f.mimeType);
        if (f.description != null) {
            json.addProperty("description", f.description);
        }
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        json.add("labels", labels);
        json.addProperty("createdDate", RFC3339.format(Instant.ofEpochMilli(f.created)));
        json.addProperty("modifiedDate", RFC3339.format(Instant.ofEpochMilli(f.modified)));
        JsonArray parents = new JsonArray();
        for (String p : f.parents) {
            JsonObject ref = new JsonObject();
            ref.addProperty("kind", "drive#parentReference");
            ref.addProperty("id", p);
            ref.addProperty("isRoot", p.equals(rootFolderId));
            parents.add(ref);
        }
        json.add("parents", parents);
        if (f.content != null) {
            json.addProperty("fileSize", String.valueOf(f.content.length));
            json.addProperty("md5Checksum", md5(f.content));
            json.addProperty("downloadUrl", rootUrl + "drive/v2/files/" + f.id + "?alt=media");
        }
        return json;
    }

    /**
     * The Drive v2 search language, as far as the app uses it: clauses joined by and / or / not and
     * parentheses; title = / != / contains, mimeType = / != / contains, trashed = true|false,
     * 'id' in parents. Strings are single-quoted with \' and \\ escapes.
     */
    private final class DriveQuery {
        private final List<String[]> tokens = new ArrayList<>(); // {kind, text}: s = string, w = word, o = operator
        private final String q;
        private int pos;

        DriveQuery(String q) throws ApiError {
            this.q = q;
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                            i++;
                        }
                        sb.append(q.charAt(i++));
                    }
                    if (i >= q.length()) {
                        throw invalid();
                    }
                    i++;
                    tokens.add(new String[]{"s", sb.toString()});
                } else if (c == '(' || c == ')' || c == '=') {
                    tokens.add(new String[]{"o", String.valueOf(c)});
                    i++;
                } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    tokens.add(new String[]{"o", "!="});
                    i += 2;
                } else if (Character.isLetter(c)) {
                    int start = i;
                    while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) {
                        i++;
                    }
                    tokens.add(new String[]{"w", q.substring(start, i)});
                } else {
                    throw invalid();
                }
            }
        }

        Predicate<DriveFile> parse() throws ApiError {
            Predicate<DriveFile> p = or();
            if (pos != tokens.size()) {
                throw invalid();
            }
            return p;
        }

        private Predicate<DriveFile> or() throws ApiError {
            Predicate<DriveFile> p = and();
            while (word("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<DriveFile> and() throws ApiError {
            Predicate<DriveFile> p = unary();
            while (word("and")) {
                p = p.and(unary());
            }
            return p;
        }

        private Predicate<DriveFile> unary() throws ApiError {
            if (word("not")) {
                return unary().negate();
            }
            if (operator("(")) {
                Predicate<DriveFile> p = or();
                if (!operator(")")) {
                    throw invalid();
                }
                return p;
            }
            String[] first = next();
            if (first[0].equals("s")) {
                if (word("in") && word("parents")) {
                    String parent = resolveAlias(first[1]);
                    return f -> f.parents.contains(parent);
                }
                throw invalid();
            }
            if (!first[0].equals("w")) {
                throw invalid();
            }
            String field = first[1];
            String op = operator("=") ? "=" : operator("!=") ? "!=" : word("contains") ? "contains" : null;
            String[] value = next();
            if (op == null) {
                throw invalid();
            }
            if (field.equals("trashed") && value[0].equals("w") && !op.equals("contains")
                    && (value[1].equals("true") || value[1].equals("false"))) {
                boolean wanted = Boolean.parseBoolean(value[1]);
                // Nothing is ever trashed here: files.delete removes for good, as on Drive.
                return f -> (!wanted) == op.equals("=");
            }
            if (!value[0].equals("s") || !(field.equals("title") || field.equals("mimeType"))) {
                throw invalid();
            }
            String v = value[1];
            boolean title = field.equals("title");
            switch (op) {
                case "=":
                    return f -> v.equals(title ? f.title : f.mimeType);
                case "!=":
                    return f -> !v.equals(title ? f.title : f.mimeType);
                default:
                    return f -> title ? titleContains(f.title, v) : f.mimeType.contains(v);
            }
        }

        private String[] next() throws ApiError {
            if (pos >= tokens.size()) {
                throw invalid();
            }
            return tokens.get(pos++);
        }

        private boolean word(String w) {
            if (pos < tokens.size() && tokens.get(pos)[0].equals("w") && tokens.get(pos)[1].equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean operator(String o) {
            if (pos < tokens.size() && tokens.get(pos)[0].equals("o") && tokens.get(pos)[1].equals(o)) {
                pos++;
                return true;
            }
            return false;
        }

        private ApiError invalid() {
            return new ApiError(400, "invalid", "Invalid query: " + q);
        }
    }

    /** Drive's title "contains" is a prefix match, at the start of the title or of a word in it. */
    private static boolean titleContains(String title, String value) {
        String t = title.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        for (int i = 0; i <= t.length() - v.length(); i++) {
            if ((i == 0 || !Character.isLetterOrDigit(t.charAt(i - 1))) && t.startsWith(v, i)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Calendar

    private Reply listEvents(String calendarId, Map<String, String> query) throws ApiError {
        List<HolidayRule> rules = holidayRules().get(
                calendarId.endsWith(HOLIDAY_SUFFIX) ? calendarId.substring(0, calendarId.length() - HOLIDAY_SUFFIX.length()) : "");
        if (rules == null) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        OffsetDateTime min = query.containsKey("timeMin") ? parseTime(query.get("timeMin"), "timeMin") : null;
        OffsetDateTime max = query.containsKey("timeMax") ? parseTime(query.get("timeMax"), "timeMax") : null;
        // Without bounds the calendar spans last year to next year.
        int thisYear = LocalDate.now(ZoneOffset.UTC).getYear();
        int fromYear = min != null ? min.withOffsetSameInstant(ZoneOffset.UTC).getYear() : thisYear - 1;
        int toYear = max != null ? max.withOffsetSameInstant(ZoneOffset.UTC).getYear() : thisYear + 1;
        // All-day events run from 00:00 to 00:00 of the next day (UTC); kept when they overlap [timeMin, timeMax).
        List<Object[]> events = new ArrayList<>(); // {LocalDate, name}
        for (int year = fromYear; year <= toYear; year++) {
            for (HolidayRule rule : rules) {
                LocalDate date = rule.dateIn(year);
                OffsetDateTime start = date.atStartOfDay().atOffset(ZoneOffset.UTC);
                if ((max == null || start.isBefore(max)) && (min == null || start.plusDays(1).isAfter(min))) {
                    events.add(new Object[]{date, rule.name});
                }
            }
        }
        events.sort((a, b) -> ((LocalDate) a[0]).compareTo((LocalDate) b[0]));
        int pageSize = query.containsKey("maxResults")
                ? Math.min(parseInt(query.get("maxResults"), "maxResults"), CALENDAR_MAX_PAGE) : CALENDAR_DEFAULT_PAGE;
        int offset = query.containsKey("pageToken") ? parsePageToken(query.get("pageToken")) : 0;
        JsonArray items = new JsonArray();
        for (int i = offset; i < events.size() && i < offset + pageSize; i++) {
            LocalDate date = (LocalDate) events.get(i)[0];
            String name = (String) events.get(i)[1];
            JsonObject event = new JsonObject();
            event.addProperty("kind", "calendar#event");
            event.addProperty("id", date.toString().replace("-", "") + "_" + Integer.toHexString(name.hashCode()));
            event.addProperty("status", "confirmed");
            event.addProperty("summary", name);
            JsonObject start = new JsonObject();
            start.addProperty("date", date.toString());
            event.add("start", start);
            JsonObject end = new JsonObject();
            end.addProperty("date", date.plusDays(1).toString());
            event.add("end", end);
            event.addProperty("transparency", "transparent");
            event.addProperty("visibility", "public");
            items.add(event);
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "calendar#events");
        list.addProperty("summary", calendarId);
        list.addProperty("timeZone", "UTC");
        list.addProperty("accessRole", "reader");
        if (offset + pageSize < events.size()) {
            list.addProperty("nextPageToken", pageToken(offset + pageSize));
        }
        list.add("items", items);
        return Reply.json(list);
    }

    /** Rules of holidays.tsv by calendar id (the part before "#holiday@..."), read once. */
    private synchronized Map<String, List<HolidayRule>> holidayRules() throws ApiError {
        if (holidays != null) {
            return holidays;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(HOLIDAY_FILE).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ApiError(500, "backendError", "Cannot read " + new File(HOLIDAY_FILE).getAbsolutePath() + ": " + e);
        }
        Map<String, List<HolidayRule>> map = new HashMap<>();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t");
            List<HolidayRule> rules = map.computeIfAbsent(cols[0], k -> new ArrayList<>());
            if (cols.length < 3 || cols[1].equals("-")) {
                continue;
            }
            HolidayRule rule = new HolidayRule();
            rule.name = cols[2];
            if (cols[1].startsWith("E")) {
                rule.easterOffset = Integer.parseInt(cols[1].substring(1).replace("+", ""));
            } else {
                rule.month = Integer.parseInt(cols[1].substring(0, 2));
                rule.day = Integer.parseInt(cols[1].substring(3, 5));
            }
            rules.add(rule);
        }
        holidays = map;
        return holidays;
    }

    /** Western Easter Sunday (anonymous Gregorian algorithm). */
    private static LocalDate easterSunday(int year) {
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return LocalDate.of(year, month, day);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private synchronized String newId() {
        StringBuilder sb = new StringBuilder("1");
        for (int i = 0; i < 32; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    private static String pageToken(int offset) {
        return "p" + offset;
    }

    private static int parsePageToken(String token) throws ApiError {
        if (token.isEmpty()) {
            return 0;
        }
        if (!token.startsWith("p")) {
            throw new ApiError(400, "invalid", "Invalid Value: pageToken");
        }
        return parseInt(token.substring(1), "pageToken");
    }

    private static int parseInt(String s, String name) throws ApiError {
        return (int) parseLong(s, name);
    }

    private static long parseLong(String s, String name) throws ApiError {
        try {
            long v = Long.parseLong(s.trim());
            if (v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalid", "Invalid value for " + name + ": " + s);
        }
    }

    private static OffsetDateTime parseTime(String s, String name) throws ApiError {
        try {
            return OffsetDateTime.parse(s);
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "badRequest", "Bad Request: " + name + " " + s);
        }
    }

    private static String string(JsonObject json, String member) {
        JsonElement e = json.get(member);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject parseJsonObject(byte[] body) throws ApiError {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "parseError", "Parse Error");
        }
    }

    /** Parts of a multipart/related body, each as {header bytes, content bytes}. */
    private static List<byte[][]> multipartParts(String contentType, byte[] body) throws ApiError {
        String boundary = contentType == null ? null : headerParam(contentType, "boundary");
        if (boundary == null) {
            throw new ApiError(400, "badContent", "Multipart upload without a boundary.");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new ApiError(400, "badContent", "Multipart body without a closing delimiter.");
            }
            int partStart = skipCrlf(body, start);
            int partEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] crlf2 = {'\r', '\n', '\r', '\n'};
            int headersEnd = indexOf(body, crlf2, partStart);
            if (headersEnd < 0 || headersEnd > partEnd) {
                // A part without headers starts with the empty line.
                headersEnd = partStart - 2;
            }
            byte[] head = Arrays.copyOfRange(body, partStart, Math.max(partStart, headersEnd));
            byte[] content = Arrays.copyOfRange(body, Math.min(headersEnd + 4, partEnd), partEnd);
            parts.add(new byte[][]{head, content});
            at = next;
        }
        return parts;
    }

    private static int skipCrlf(byte[] b, int i) {
        return i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n' ? i + 2 : i;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Value of a header in a block of "Name: value" lines, or null. */
    private static String headerValue(String block, String name) {
        for (String line : block.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** A parameter of a header value such as multipart/related; boundary="x". */
    private static String headerParam(String value, String param) {
        for (String piece : value.split(";")) {
            String[] kv = piece.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(param)) {
                String v = kv[1].trim();
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decoded path segments ("%23" in a calendar id becomes "#"; "+" stays "+"). */
    private static List<String> pathSegments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segments;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    /** Request body, un-gzipped when the client compressed it (the Google client gzips JSON bodies). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Reply errorReply(int code, String reason, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        Reply reply = Reply.json(json);
        reply.status = code;
        return reply;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (reply.contentType != null) {
            headers.set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            headers.set(h.getKey(), h.getValue());
        }
        boolean noBody = reply.body.length == 0 || reply.status == 204 || reply.status == 308;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }
}
