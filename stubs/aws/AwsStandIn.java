/*
 * Stand-in for the AWS endpoints that the HPC plug-in's SDK clients (021 clustermanager) and the
 * `aws` stand-in (stubs/aws/bin/aws) call, served on 127.0.0.1, never reaching AWS:
 * - STS AssumeRole (query protocol): temporary credentials made for the role and session asked;
 * - SSM SendCommand and GetCommandInvocation (JSON 1.1 protocol): this host plays the head node.
 *   The commands of an AWS-RunShellScript run at once with bash, in the environment of this
 *   process plus AWS_ENDPOINT_URL naming this stand-in; like SSM, at most 24000 characters of
 *   standard output are kept;
 * - S3 PutObject, GetObject, DeleteObject and ListObjectsV2 (path-style), objects kept in memory.
 * Run with `java stubs/aws/AwsStandIn.java`: it prints "port <n>" and serves until its standard
 * input is closed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Answers STS, SSM and S3 calls on the loopback port it prints at start. handle sends a request to
 * ssm when it has an X-Amz-Target header, to sts when it is a POST whose form body holds
 * Action=AssumeRole, and to s3 otherwise; all three reply through send. The objects and
 * invocations maps are shared by every handler thread of the cached pool, and they live only as
 * long as the process.
 */
public class AwsStandIn {

    private static final int SSM_OUTPUT_MAX_LENGTH = 24000;
    private static final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> invocations = new ConcurrentHashMap<>();
    private static String endpoint;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", AwsStandIn::handle);
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
        System.in.transferTo(OutputStream.nullOutputStream());
        System.exit(0);
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String target = x.getRequestHeaders().getFirst("X-Amz-Target");
            String text = new String(body, StandardCharsets.UTF_8);
            System.err.println(x.getRequestMethod() + " " + x.getRequestURI() + (target == null ? "" : " " + target));
            if (target != null) {
                // No request signature is checked on any call here, whereas AWS rejects requests
                // that are not signed with valid credentials.
                ssm(x, target.substring(target.indexOf('.') + 1), (Map<?, ?>) new Json(text).value());
            } else if (x.getRequestMethod().equals("POST") && text.contains("Action=AssumeRole")) {
                sts(x, form(text));
            } else {
                s3(x, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sts(HttpExchange x, Map<String, String> q) throws Exception {
        String role = q.get("RoleArn");
        String session = q.get("RoleSessionName");
        if (role == null || session == null || role.split(":").length < 6) {
            send(x, 400, "text/xml", xml("<ErrorResponse><Error><Type>Sender</Type><Code>ValidationError</Code>"
                + "<Message>RoleArn (an ARN) and RoleSessionName are required</Message></Error></ErrorResponse>"));
            return;
        }
        String keyId = "ASIA" + md5(role + session + System.nanoTime()).substring(0, 16).toUpperCase();
        // DurationSeconds is used as given, with no range check, whereas STS rejects a duration
        // outside the range the role allows.
        Instant expiration = Instant.now().plusSeconds(Long.parseLong(q.getOrDefault("DurationSeconds", "3600")));
        String token = Base64.getEncoder().encodeToString((role + "\n" + q.getOrDefault("Policy", "")).getBytes(StandardCharsets.UTF_8));
        send(x, 200, "text/xml", xml("<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
            + "<Credentials><AccessKeyId>" + keyId + "</AccessKeyId><SecretAccessKey>" + UUID.randomUUID() + "</SecretAccessKey>"
            + "<SessionToken>" + token + "</SessionToken><Expiration>" + expiration.truncatedTo(ChronoUnit.SECONDS) + "</Expiration></Credentials>"
            + "<AssumedRoleUser><AssumedRoleId>" + keyId + ":" + escape(session) + "</AssumedRoleId><Arn>arn:aws:sts::" + role.split(":")[4]
            + ":assumed-role/" + escape(role.substring(role.lastIndexOf('/') + 1)) + "/" + escape(session) + "</Arn></AssumedRoleUser>"
            + "</AssumeRoleResult></AssumeRoleResponse>"));
    }

    private static void ssm(HttpExchange x, String operation, Map<?, ?> request) throws Exception {
        if (operation.equals("SendCommand")) {
            // Only the first of InstanceIds gets an invocation here, whereas SSM runs the command
            // on every instance listed.
            String instanceId = (String) ((List<?>) request.get("InstanceIds")).get(0);
            List<?> commands = (List<?>) ((Map<?, ?>) request.get("Parameters")).get("commands");
            String commandId = UUID.randomUUID().toString();
            ProcessBuilder builder = new ProcessBuilder("bash", "-c", String.join("\n", commands.toArray(new String[0])))
                .directory(new File(System.getProperty("java.io.tmpdir")));
            builder.environment().put("AWS_ENDPOINT_URL", endpoint);
            // The script runs to its end before SendCommand replies, and the command is then
            // reported as Success. SSM instead answers at once with the command Pending and runs
            // it on the instance afterwards.
            Process process = builder.start();
            process.getOutputStream().close();
            CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String stdout = read(process.getInputStream());
            int exitCode = process.waitFor();
            Map<String, Object> invocation = new LinkedHashMap<>();
            invocation.put("CommandId", commandId);
            invocation.put("InstanceId", instanceId);
            invocation.put("DocumentName", request.get("DocumentName"));
            invocation.put("Status", exitCode == 0 ? "Success" : "Failed");
            invocation.put("StatusDetails", exitCode == 0 ? "Success" : "Failed");
            invocation.put("ResponseCode", exitCode);
            invocation.put("StandardOutputContent", stdout.substring(0, Math.min(stdout.length(), SSM_OUTPUT_MAX_LENGTH)));
            invocation.put("StandardErrorContent", stderr.get());
            invocations.put(commandId, invocation);
            Map<String, Object> command = new LinkedHashMap<>(invocation);
            command.keySet().retainAll(List.of("CommandId", "DocumentName"));
            command.put("InstanceIds", List.of(instanceId));
            command.put("Status", "Success");
            sendJson(x, 200, Map.of("Command", command));
        } else if (operation.equals("GetCommandInvocation")) {
            Map<String, Object> invocation = invocations.get(String.valueOf(request.get("CommandId")));
            if (invocation == null || !invocation.get("InstanceId").equals(request.get("InstanceId"))) {
                sendJson(x, 400, Map.of("__type", "InvocationDoesNotExist", "message", "No invocation of that command on that instance"));
            } else {
                sendJson(x, 200, invocation);
            }
        } else {
            sendJson(x, 400, Map.of("__type", "InvalidAction", "message", "SSM " + operation + " is not served by the stand-in"));
        }
    }

    private static void s3(HttpExchange x, byte[] body) throws Exception {
        String path = URLDecoder.decode(x.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String key = path.substring(bucket.length()).replaceFirst("^/", "");
        String method = x.getRequestMethod();
        // Any GET on a bucket with no key lists here, without reading list-type, delimiter,
        // max-keys or continuation-token. Every matching key comes in one page marked IsTruncated
        // false, whereas S3 returns at most 1000 keys per page. An unknown bucket gives an empty
        // list rather than NoSuchBucket.
        if (key.isEmpty() && method.equals("GET")) {
            String prefix = form(String.valueOf(x.getRequestURI().getRawQuery())).getOrDefault("prefix", "");
            StringBuilder contents = new StringBuilder();
            int count = 0;
            for (Map.Entry<String, byte[]> e : new TreeMap<>(objects).entrySet()) {
                if (e.getKey().startsWith(bucket + "/" + prefix)) {
                    contents.append("<Contents><Key>").append(escape(e.getKey().substring(bucket.length() + 1)))
                        .append("</Key><Size>").append(e.getValue().length).append("</Size></Contents>");
                    count++;
                }
            }
            send(x, 200, "application/xml", xml("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + escape(bucket)
                + "</Name><Prefix>" + escape(prefix) + "</Prefix><KeyCount>" + count + "</KeyCount><MaxKeys>1000</MaxKeys>"
                + "<IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>"));
        } else if (method.equals("PUT")) {
            // A PUT stores into any bucket name, even one that was never created, whereas S3
            // answers NoSuchBucket for a bucket that does not exist.
            objects.put(path, body);
            x.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            send(x, 200, "application/xml", new byte[0]);
        } else if (method.equals("GET") && objects.containsKey(path)) {
            x.getResponseHeaders().add("ETag", "\"" + md5(objects.get(path)) + "\"");
            send(x, 200, "application/octet-stream", objects.get(path));
        } else if (method.equals("DELETE")) {
            objects.remove(path);
            send(x, 204, "application/xml", null);
        } else {
            send(x, 404, "application/xml", xml("<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message>"
                + "<Key>" + escape(key) + "</Key></Error>"));
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void sendJson(HttpExchange x, int status, Object value) throws IOException {
        send(x, status, "application/x-amz-json-1.1", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        x.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static byte[] xml(String text) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String text) throws Exception {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.append(s.length() > 1 ? "," : "").append(toJson(e.getKey())).append(":").append(toJson(e.getValue()));
            }
            return s.append("}").toString();
        } else if (value instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                s.append(s.length() > 1 ? "," : "").append(toJson(o));
            }
            return s.append("]").toString();
        } else if (value instanceof String) {
            StringBuilder s = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return s.append("\"").toString();
        }
        return String.valueOf(value);
    }

    /** Reads the JSON of a request: objects, arrays, strings, numbers, true, false and null. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return list;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                        }
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : Double.valueOf(word);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}
