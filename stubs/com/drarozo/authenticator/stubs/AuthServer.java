/*
 * Answers the app's XML commands in-process: handle() reads the numeric ID and the ITEM fields and
 * pads the fields to eight. It dispatches to time, config or account info, bind, unbind, auth
 * state, photo upload or logging, and returns a RESP string or null. One shared instance, replaced
 * by restart(), holds the accounts read from auth_accounts.csv, bindings with random key pairs,
 * states and photos behind synchronized methods. Accounts are found from the app's token by
 * hashing the account name twice, and an upload counts only when its password matches the HOTP for
 * the current or previous 30-second step.
 */
package com.drarozo.authenticator.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the auth server (a sign-in service that cannot be had here). A plain in-process
 * server that the native-library stand-in (ShadowGenerateToken) hands every command to. It keeps in
 * memory the accounts it serves (read from auth_accounts.csv beside it), the bindings it hands out
 * (device, fresh random key pair), each account's verification state and uploaded photo, the logs it
 * got and the current version record; every answer is computed from the command.
 */
public final class AuthServer {
    /** Verification states: no token, unverified, under review (as the app's labels read them). */
    public static final int NO_TOKEN = 10, UNVERIFIED = 20, UNDER_REVIEW = 30;

    private static AuthServer instance = new AuthServer();

    private final Map<String, String[]> accountsByCode = new LinkedHashMap<>();
    private final Map<String, String[]> bindings = new HashMap<>();
    private final Map<String, Integer> states = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String[] versionRecord = {"1", "1.0", "2026-12-01", "http://127.0.0.1/liaoauth.apk", "2048",
            "修复已知问题", "0", ""};
    private volatile boolean silent;
    private volatile long clockSkew;

    private AuthServer() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AuthServer.class.getResourceAsStream("/auth_accounts.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] f = line.split(",");
                    accountsByCode.put(f[0], f);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("auth_accounts.csv", e);
        }
    }

    public static AuthServer get() {
        return instance;
    }

    /** A new server with only the data file's accounts, as after a restart. */
    public static void restart() {
        instance = new AuthServer();
    }

    /** The version record's 8 fields, or null for a server that holds none. */
    public synchronized void setVersionRecord(String... record) {
        versionRecord = record;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Seconds the server's clock runs ahead of the device's. */
    public void setClockSkew(long seconds) {
        clockSkew = seconds;
    }

    public synchronized String[] account(String bindCode) {
        return accountsByCode.get(bindCode);
    }

    public synchronized boolean isBound(String account) {
        return bindings.containsKey(account);
    }

    public synchronized void setState(String account, int state) {
        states.put(account, state);
    }

    public synchronized byte[] photo(String account) {
        return photos.get(account);
    }

    /** Every command the server got, answered or not. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** The answer to one command, or null when the server does not answer it. */
    public synchronized String handle(String command, byte[] bytes) {
        received.add(command);
        if (silent) {
            return null;
        }
        Matcher id = Pattern.compile("<ID>(\\d+)</ID>").matcher(command);
        if (!id.find()) {
            return null;
        }
        List<String> items = new ArrayList<>();
        Matcher m = Pattern.compile("<ITEM>(.*?)</ITEM>", Pattern.DOTALL).matcher(command);
        while (m.find()) {
            items.add(m.group(1));
        }
        while (items.size() < 8) {
            items.add("");
        }
        int code = Integer.parseInt(id.group(1));
        switch (code) {
            case 500:
                return answer(code, String.valueOf(System.currentTimeMillis() / 1000 + clockSkew));
            case 600:
                return "0".equals(items.get(0)) ? config() : accountInfo(items.get(0), items.get(1));
            case 300:
                return bind(items.get(0), items.get(1));
            case 400:
                return unbind(items.get(0), items.get(1));
            case 4100: {
                String account = byToken(items.get(0));
                return account == null ? answer(code, "404") : answer(code, "0", account,
                        String.valueOf(stateOf(account)), name(account));
            }
            case 4110:
                return upload(items, bytes);
            case 10000:
                logs.add(items.get(0) + "\n" + (bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8)));
                return null;
            default:
                return null;
        }
    }

    private String config() {
        if (versionRecord == null) {
            return answer(600, "404", "", "");
        }
        StringBuilder version = new StringBuilder("<VERSION>");
        for (String field : versionRecord) {
            version.append("<ITEM>").append(escape(field)).append("</ITEM>");
        }
        return answer(600, "0", version.append("</VERSION>").toString(), "");
    }

    private String accountInfo(String token, String imei) {
        String account = byToken(token);
        if (account == null) {
            return answer(600, "404", "", "", "", "");
        }
        String[] binding = bindings.get(account);
        String code = binding != null && binding[0].equals(imei) ? "0" : "1";
        return answer(600, code, "", account, name(account), "");
    }

    private String bind(String imei, String bindCode) {
        String[] record = accountsByCode.get(bindCode);
        if (record == null) {
            return answer(300, "-1");
        }
        if ("1".equals(record[3])) {
            return answer(300, "400");
        }
        String account = record[1];
        String privateKey = randomHex();
        String publicKey = randomHex();
        bindings.put(account, new String[]{imei, publicKey, privateKey});
        states.putIfAbsent(account, UNVERIFIED);
        return answer(300, "0", String.valueOf(System.currentTimeMillis() / 1000), account, record[2], privateKey,
                publicKey, randomHex());
    }

    private String unbind(String token, String imei) {
        String account = byToken(token);
        String[] binding = account == null ? null : bindings.get(account);
        if (binding == null || !binding[0].equals(imei)) {
            return answer(400, "404");
        }
        bindings.remove(account);
        return answer(400, "0");
    }

    private String upload(List<String> items, byte[] photo) {
        String account = byToken(items.get(0));
        if (account == null) {
            return answer(4110, "404", "", "账号不存在");
        }
        String[] binding = bindings.get(account);
        if (binding == null) {
            return answer(4110, "1", "", "该账号未绑定令牌");
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        String password = items.get(4);
        if (!password.equals(ShadowGenerateToken.hotp(binding[1], binding[2], now))
                && !password.equals(ShadowGenerateToken.hotp(binding[1], binding[2], now - 30))) {
            return answer(4110, "2", "", "动态密码错误,请重试");
        }
        if (photo == null || photo.length == 0) {
            return answer(4110, "3", "", "照片为空");
        }
        photos.put(account, photo);
        states.put(account, UNDER_REVIEW);
        return answer(4110, "0", "上传成功", "");
    }

    private int stateOf(String account) {
        return bindings.containsKey(account) ? states.getOrDefault(account, UNVERIFIED) : NO_TOKEN;
    }

    /** The account whose token the app sends: crypto(crypto(account, 10), 20). */
    private String byToken(String token) {
        for (String[] record : accountsByCode.values()) {
            String key = ShadowGenerateToken.digest(record[1], 10);
            if (ShadowGenerateToken.digest(key, 20).equals(token)) {
                return record[1];
            }
        }
        return null;
    }

    private String name(String account) {
        for (String[] record : accountsByCode.values()) {
            if (record[1].equals(account)) {
                return record[2];
            }
        }
        return "";
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String answer(int id, String... items) {
        StringBuilder xml = new StringBuilder("<RESP><ID>").append(id).append("</ID>");
        for (String item : items) {
            xml.append("<ITEM>").append(escape(item)).append("</ITEM>");
        }
        return xml.append("</RESP>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
