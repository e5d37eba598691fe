/*
 * A stand-in for the SDK's sign-in and pay server, which is not served: plain Java (JDK HttpServer,
 * Gson) on a loopback port, accounts in memory. It reads the form field "data" as ParamsGenerate
 * makes it (AES/CBC with ParamsGenerate.ENCRYPT_KEY, Base64), answers per "action" (each sign-in
 * answer also sets an sdk_session cookie), serves the pay page on POST /pay and a plain page for any
 * GET. Tests start it in-process on port 0; by hand: java ... sdkserver.SdkServer [port] (default 8765).
 */
package sdkserver;

import com.evdalio.sdk.entity.ParamsGenerate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {
    private static final String IV = "1234567890123456";

    private static class Account {
        String username;
        String password;
        String phone = "";
        String name = "";
        String idCard = "";
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    private boolean mAskIdcard;
    private boolean mAskPhone;
    private String mWsHost = "";

    public SdkServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized String lastCaptcha(String phone) {
        return mCaptchas.get(phone);
    }

    public synchronized void markPaid(String out_trade_no) {
        mPaid.add(out_trade_no);
    }

    /** Whether login answers ask for the real-name form (isShowIdcard "1"); "0" by default. */
    public synchronized void setAskIdcard(boolean ask) {
        mAskIdcard = ask;
    }

    /** Whether login answers ask to bind a phone (isShowPhone "1"); "0" by default. */
    public synchronized void setAskPhone(boolean ask) {
        mAskPhone = ask;
    }

    /** The long-connection host sign-in answers give (ws_host); "" by default. */
    public synchronized void setWsHost(String host) {
        mWsHost = host;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        String type;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = readForm(exchange.getRequestBody());
            if ("/pay".equals(path)) {
                body = payPage(form.get("out_trade_no"));
                type = "text/html; charset=utf-8";
            } else {
                JsonObject answer = answer(form.get("data"), sessionUser(exchange));
                if (answer.has("user") && !answer.get("session_id").getAsString().isEmpty()) {
                    String session = answer.get("session_id").getAsString();
                    mSessions.put(session, answer.getAsJsonObject("user").get("username").getAsString());
                    exchange.getResponseHeaders().add("Set-Cookie", "sdk_session=" + session + "; Path=/");
                }
                body = answer.toString();
                type = "application/json; charset=utf-8";
            }
        } else {
            body = "<html><head><meta charset=\"utf-8\"><title>" + escape(path) + "</title></head>"
                    + "<body><p>" + escape(path) + "</p></body></html>";
            type = "text/html; charset=utf-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The user signed in on this client (the sdk_session cookie set with each sign-in answer)
     */
    private String sessionUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("sdk_session=")) {
                    return mSessions.get(cookie.substring("sdk_session=".length()));
                }
            }
        }
        return null;
    }

    /**
     * The user of real_name, change_password and binding_phone is the request's "username", else
     * the one of the session cookie.
     */
    private JsonObject answer(String data, String sessionUser) {
        JsonObject req;
        try {
            req = JsonParser.parseString(decrypt(data)).getAsJsonObject();
        } catch (Exception e) {
            return plain(1, "参数错误");
        }
        String action = str(req, "action");
        String username = str(req, "username");
        Account user = mAccounts.get(username);
        Account current = username.isEmpty() && sessionUser != null ? mAccounts.get(sessionUser) : user;
        switch (action) {
            case "register": {
                if (user != null) {
                    return userAnswer(1, "用户名已存在", user, false);
                }
                Account account = new Account();
                account.username = username;
                account.password = str(req, "password");
                mAccounts.put(username, account);
                return userAnswer(0, "注册成功", account, true);
            }
            case "login": {
                if (user == null || user.password == null || !user.password.equals(str(req, "password"))) {
                    return plain(-5, "用户名或密码错误");
                }
                return userAnswer(0, "登录成功", user, true);
            }
            case "phone_login": {
                if ("1".equals(str(req, "send_captcha"))) {
                    newCaptcha(username);
                    return plain(0, "验证码已发送");
                }
                if (username.isEmpty() || !str(req, "captcha").equals(mCaptchas.get(username))) {
                    return plain(1, "验证码错误");
                }
                if (user == null) {
                    user = new Account();
                    user.username = username;
                    user.phone = username;
                    mAccounts.put(username, user);
                }
                return userAnswer(0, "登录成功", user, true);
            }
            case "get_password": {
                String code = str(req, "code").isEmpty() ? str(req, "captcha") : str(req, "code");
                if (code.isEmpty()) {
                    newCaptcha(username);
                    return plain(0, "验证码已发送");
                }
                if (!code.equals(mCaptchas.get(username))) {
                    return plain(1, "验证码错误");
                }
                String password = str(req, "password");
                if (password.isEmpty()) {
                    return plain(0, "验证码正确");
                }
                Account account = user != null ? user : byPhone(username);
                if (account == null) {
                    return plain(1, "账号不存在");
                }
                account.password = password;
                return plain(0, "密码已重置");
            }
            case "real_name": {
                if (current == null) {
                    return plain(1, "请先登录");
                }
                String name = str(req, "name");
                String idCard = str(req, "id_card");
                if (name.isEmpty() || idCard.isEmpty()) {
                    return plain(1, "请填写姓名和身份证号");
                }
                current.name = name;
                current.idCard = idCard;
                return plain(0, "认证成功");
            }
            case "change_password": {
                if (current == null) {
                    return plain(1, "请先登录");
                }
                if (current.password == null || !current.password.equals(str(req, "old_password"))) {
                    return plain(1, "原密码错误");
                }
                current.password = str(req, "password");
                return plain(0, "修改成功");
            }
            case "binding_phone": {
                String phone = str(req, "phone");
                if (phone.isEmpty()) {
                    return plain(1, "请输入手机号");
                }
                if ("1".equals(str(req, "step"))) {
                    newCaptcha(phone);
                    return plain(0, "验证码已发送");
                }
                if (!str(req, "captcha").equals(mCaptchas.get(phone))) {
                    return plain(1, "验证码错误");
                }
                if (current == null) {
                    return plain(1, "请先登录");
                }
                current.phone = phone;
                return plain(0, "绑定成功");
            }
            default:
                return plain(1, "未知操作");
        }
    }

    private Account byPhone(String phone) {
        for (Account account : mAccounts.values()) {
            if (!phone.isEmpty() && phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    private void newCaptcha(String key) {
        String code = String.valueOf(100000 + mRandom.nextInt(900000));
        mCaptchas.put(key, code);
        System.out.println("captcha for " + key + ": " + code);
    }

    private JsonObject plain(int status, String msg) {
        JsonObject jo = new JsonObject();
        jo.addProperty("status", status);
        jo.addProperty("msg", msg);
        return jo;
    }

    /**
     * LoginUserInfo-shaped answer; with signIn false the user carries only its name (no token).
     */
    private JsonObject userAnswer(int status, String msg, Account account, boolean signIn) {
        JsonObject jo = plain(status, msg);
        jo.addProperty("session_id", signIn ? UUID.randomUUID().toString() : "");
        jo.addProperty("timestamp", System.currentTimeMillis() / 1000);
        JsonObject user = new JsonObject();
        user.addProperty("username", account.username);
        user.addProperty("token", signIn ? UUID.randomUUID().toString() : "");
        user.addProperty("ws_host", mWsHost);
        user.addProperty("isShowIdcard", mAskIdcard ? "1" : "0");
        user.addProperty("isShowPhone", mAskPhone ? "1" : "0");
        user.addProperty("phone", signIn ? account.phone : "");
        user.addProperty("id_card", signIn ? account.idCard : "");
        user.addProperty("force_adult_verify", "0");
        jo.add("user", user);
        return jo;
    }

    private String payPage(String outTradeNo) {
        String state = mPaid.contains(outTradeNo) ? "已支付" : "未支付";
        return "<html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                + "<p>订单 " + escape(String.valueOf(outTradeNo)) + "</p><p>" + state + "</p></body></html>";
    }

    private static String str(JsonObject jo, String key) {
        JsonElement e = jo.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(ParamsGenerate.ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        SdkServer server = new SdkServer(port);
        server.start();
        System.out.println(server.baseUrl());
    }
}
