// Stand-in for the GoWireless camera portal, the web service that commands the cameras and is not
// to be had here. A small HTTP server on 127.0.0.1 that answers the app's calls from the accounts,
// cameras, settings, photos, time zones and MEIDs in portal-data.json, and draws the photos itself.
// Run it by itself with: CameraPortal [port] [data file]   (default 8089 or -Dportal.port, stubs/portal/portal-data.json)
package portal;

import com.fpt.wireless.CommonCode.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class CameraPortal {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = "stubs/portal/portal-data.json";
    private static final String APPLICATION_ID = "GoWireless";

    private final HttpServer server;
    private final JSONObject data;
    private final String key;
    private final Map<Integer, JSONObject> cameras = new HashMap<>();
    private final Map<Integer, JSONObject> photos = new HashMap<>();
    private final Map<Integer, Set<Integer>> mobileCameras = new HashMap<>();
    private final Map<Integer, Set<String>> downloaded = new HashMap<>();
    private final Map<Integer, Set<Integer>> pending = new HashMap<>();
    private final Map<Integer, JSONObject> cameraSettings = new HashMap<>();
    private final Map<String, byte[]> photoBytes = new HashMap<>();
    private int nextMobileID = 1;
    private int nextPhotoID = 1000;

    public CameraPortal(int port, String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        key = Base64.getEncoder().encodeToString(random);
        JSONArray cams = data.getJSONArray("cameras");
        for (int i = 0; i < cams.length(); i++) {
            JSONObject camera = cams.getJSONObject(i);
            cameras.put(camera.getInt("id"), camera);
            cameraSettings.put(camera.getInt("id"), new JSONObject());
            JSONArray list = camera.getJSONArray("photos");
            for (int p = 0; p < list.length(); p++) {
                list.getJSONObject(p).put("camera_id", camera.getInt("id"));
                photos.put(list.getJSONObject(p).getInt("id"), list.getJSONObject(p));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("portal.port", DEFAULT_PORT);
        new CameraPortal(port, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Camera portal stand-in on http://127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // A field the app encrypts; null when it cannot be decrypted with the current key
    private String decrypt(Map<String, String> form, String name) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(form.get(name)));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String keyText) throws Exception {
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        return cipher;
    }

    private static JSONObject result(int code, String message) throws Exception {
        return new JSONObject().put("ResultCode", code).put("ResultMsg", message);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestMethod().equals("GET")) {
                page(exchange, path);
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (path.equals("/v1/token")) {
                send(exchange, result(0, "OK").put("SecurityToken", key));
            } else if (path.equals("/v1/mobile/downloadphoto")) {
                downloadPhoto(exchange, form);
            } else {
                send(exchange, answer(path, form));
            }
        } catch (Exception e) {
            byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws Exception {
        if (path.equals("/v1/mobile/gettimezones")) {
            if (!APPLICATION_ID.equals(decrypt(form, "ApplicationID"))) return result(901, "Invalid AES key");
            JSONObject zones = data.getJSONObject("timezones");
            return zones.has(form.get("Region")) ? result(0, "OK").put("zones", zones.getString(form.get("Region")))
                    : result(904, "Unknown region");
        }
        if (!path.equals("/v1/camera/putsettings") && !APPLICATION_ID.equals(decrypt(form, "ApplicationID"))) {
            return result(901, "Invalid AES key");
        }
        if (path.equals("/v1/mobile/register")) {
            String token = decrypt(form, "DeviceToken");
            String given = form.containsKey("MobileID") ? decrypt(form, "MobileID") : "0";
            if (token == null || given == null) return result(901, "Invalid AES key");
            int mobileID = Integer.parseInt(given);
            if (!mobileCameras.containsKey(mobileID)) {
                mobileID = Math.max(nextMobileID, mobileID);
                mobileCameras.put(mobileID, new HashSet<>());
                downloaded.put(mobileID, new HashSet<>());
            }
            nextMobileID = Math.max(nextMobileID, mobileID + 1);
            return result(0, "OK").put("MobileID", mobileID);
        }
        String sMobileID = decrypt(form, "MobileID");
        if (sMobileID == null) return result(901, "Invalid AES key");
        Set<Integer> mine = mobileCameras.get(Integer.parseInt(sMobileID));
        if (mine == null) return result(902, "Mobile not registered");
        int mobileID = Integer.parseInt(sMobileID);

        switch (path) {
            case "/v1/mobile/authenticate":
                return authenticate(form, mine);
            case "/v1/mobile/validatevccamera": {
                String meid = decrypt(form, "MEID");
                if (meid == null) return result(901, "Invalid AES key");
                JSONArray meids = data.getJSONArray("meids");
                for (int i = 0; i < meids.length(); i++) {
                    if (meids.getString(i).equals(meid)) return result(0, "OK");
                }
                return result(910, "MEID " + meid + " is not a known camera");
            }
            case "/v1/camera/putsettings": {
                String moduleID = decrypt(form, "ModuleID");
                for (JSONObject camera : cameras.values()) {
                    if (camera.getString("module_id").equals(moduleID) && mine.contains(camera.getInt("id"))) {
                        JSONObject values = new JSONObject(form.get("CameraSettings"));
                        for (Iterator<String> tokens = values.keys(); tokens.hasNext(); ) {
                            String token = tokens.next();
                            cameraSettings.get(camera.getInt("id")).put(token, values.getString(token));
                        }
                        return result(0, "OK");
                    }
                }
                return result(906, "Access denied");
            }
        }

        String sCameraID = decrypt(form, "CameraID");
        if (sCameraID == null) return result(901, "Invalid AES key");
        int cameraID = Integer.parseInt(sCameraID);
        if (!mine.contains(cameraID)) return result(906, "Access denied");
        JSONObject camera = cameras.get(cameraID);

        switch (path) {
            case "/v1/mobile/camerastatus":
                JSONObject status = result(0, "OK");
                for (Iterator<String> names = camera.getJSONObject("status").keys(); names.hasNext(); ) {
                    String name = names.next();
                    status.put(name, camera.getJSONObject("status").get(name));
                }
                return status;
            case "/v1/mobile/downloadphotolist":
                return photoList(camera, downloaded.get(mobileID));
            case "/v1/mobile/photodownloaded": {
                String photoID = decrypt(form, "PhotoID");
                downloaded.get(mobileID).add(photoID + "-" + form.get("HiRes"));
                return result(0, "OK");
            }
            case "/v1/mobile/cameraaction":
                return cameraAction(camera, form);
            case "/v1/mobile/getsettings":
                JSONArray settings = new JSONArray(data.getJSONArray("settings").toString());
                String region = null;
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject setting = settings.getJSONObject(i);
                    String token = setting.getString("token_id");
                    setting.put("value", cameraSettings.get(cameraID).optString(token, setting.getString("value")));
                    // The time zone lists the zones of the camera's region, which the form gives first
                    if (token.equals("region")) {
                        region = setting.getString("value");
                    } else if (token.equals("timezone") && region != null) {
                        setting.put("selections", data.getJSONObject("timezones").optString(region, setting.getString("selections")));
                    }
                }
                return result(0, "OK").put("Settings", settings.toString());
        }
        return result(404, "Unknown call " + path);
    }

    private JSONObject authenticate(Map<String, String> form, Set<Integer> mine) throws Exception {
        String credentials = decrypt(form, "Credentials");
        if (credentials == null) return result(901, "Invalid AES key");
        JSONArray given = new JSONArray(credentials);
        JSONArray accessStatus = new JSONArray();
        JSONArray granted = new JSONArray();
        mine.clear();
        for (int i = 0; i < given.length(); i++) {
            JSONObject credential = given.getJSONObject(i);
            JSONObject account = null;
            JSONArray accounts = data.getJSONArray("accounts");
            for (int a = 0; a < accounts.length(); a++) {
                if (accounts.getJSONObject(a).getInt("acct_id") == credential.getInt("acct_id")
                        && accounts.getJSONObject(a).getString("access_code").equals(credential.getString("access_code"))) {
                    account = accounts.getJSONObject(a);
                }
            }
            accessStatus.put(new JSONObject().put("id", credential.getInt("id")).put("status", account == null ? -1 : 1));
            for (JSONObject camera : cameras.values()) {
                if (account != null && camera.getInt("acct_id") == account.getInt("acct_id") && mine.add(camera.getInt("id"))) {
                    granted.put(new JSONObject().put("id", camera.getInt("id")).put("description", camera.getString("description"))
                            .put("model", camera.getString("model")).put("module_id", camera.getString("module_id"))
                            .put("acct_id", camera.getInt("acct_id")).put("admin_rights", account.getInt("admin"))
                            .put("features", camera.getJSONArray("features")));
                }
            }
        }
        return result(0, "OK").put("AccessStatus", accessStatus.toString()).put("Cameras", granted.toString());
    }

    // At most 10 of the photos this mobile has not downloaded yet; ResultCode 1 when there are none
    private JSONObject photoList(JSONObject camera, Set<String> done) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray all = camera.getJSONArray("photos");
        for (int i = 0; i < all.length() && list.length() < 10; i++) {
            JSONObject photo = all.getJSONObject(i);
            if (!done.contains(photo.getInt("id") + "-" + photo.getBoolean("hires"))) {
                byte[] bytes = photoBytes(photo);
                StringBuilder checksum = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                    checksum.append(String.format("%02x", b));
                }
                list.put(new JSONObject().put("PhotoID", photo.getInt("id")).put("Encrypted", photo.getBoolean("encrypted"))
                        .put("Checksum", checksum.toString()).put("HiRes", photo.getBoolean("hires"))
                        .put("DateTaken", photo.getString("date")));
            }
        }
        return list.length() == 0 ? result(1, "No photos") : result(0, "OK").put("Photos", list.toString());
    }

    private void downloadPhoto(HttpExchange exchange, Map<String, String> form) throws Exception {
        JSONObject check = answer("/v1/mobile/camerastatus", form);
        String photoID = decrypt(form, "PhotoID");
        if (check.getInt("ResultCode") != 0) {
            send(exchange, check);
        } else if (photoID == null || !photos.containsKey(Integer.parseInt(photoID))) {
            send(exchange, result(905, "Photo not found"));
        } else {
            JSONObject photo = photos.get(Integer.parseInt(photoID));
            byte[] bytes = photoBytes(photo);
            exchange.getResponseHeaders().set("Content-Type", photo.getBoolean("encrypted") ? "application/octet-stream" : "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    // The JPEG of a photo, encrypted with the key text module_id + DateTaken where the photo is encrypted
    private byte[] photoBytes(JSONObject photo) throws Exception {
        String name = photo.getInt("id") + "-" + photo.getBoolean("hires");
        if (!photoBytes.containsKey(name)) {
            int scale = photo.getBoolean("hires") ? 2 : 1;
            BufferedImage image = new BufferedImage(320 * scale, 240 * scale, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(60 + photo.getInt("camera_id") * 7 % 120, 110, 60 + photo.getInt("id") * 13 % 150));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20 * scale));
            g.drawString("Camera " + photo.getInt("camera_id"), 20 * scale, 100 * scale);
            g.drawString("Photo " + photo.getInt("id") + (scale > 1 ? " HD" : ""), 20 * scale, 140 * scale);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            byte[] bytes = jpeg.toByteArray();
            if (photo.getBoolean("encrypted")) {
                String moduleID = cameras.get(photo.getInt("camera_id")).getString("module_id");
                bytes = cipher(Cipher.ENCRYPT_MODE, moduleID + photo.getString("date")).doFinal(bytes);
            }
            photoBytes.put(name, bytes);
        }
        return photoBytes.get(name);
    }

    // add records a pending request (5 takes a new photo, 6 offers the photo again in HD), del drops it, inq tells
    private JSONObject cameraAction(JSONObject camera, Map<String, String> form) throws Exception {
        int action = Integer.parseInt(form.get("Action"));
        Set<Integer> requests = pending.computeIfAbsent(camera.getInt("id"), id -> new HashSet<>());
        switch (form.get("Task")) {
            case "add":
                requests.add(action);
                if (action == 5) {
                    JSONObject photo = new JSONObject().put("id", nextPhotoID++).put("camera_id", camera.getInt("id"))
                            .put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                            .put("encrypted", false).put("hires", false);
                    camera.getJSONArray("photos").put(photo);
                    photos.put(photo.getInt("id"), photo);
                } else if (action == 6) {
                    JSONObject photo = photos.get(Integer.parseInt(form.get("PhotoID")));
                    if (photo == null || photo.getInt("camera_id") != camera.getInt("id")) return result(905, "Photo not found");
                    photo.put("hires", true);
                }
                return result(0, "OK");
            case "del":
                requests.remove(action);
                return result(0, "OK");
            case "inq":
                return result(0, "OK").put("Pending", requests.contains(action) ? "True" : "False");
        }
        return result(903, "Unknown task");
    }

    private void page(HttpExchange exchange, String path) throws Exception {
        String html;
        if (path.startsWith("/mobile/history/")) {
            String id = URLDecoder.decode(path.substring("/mobile/history/".length()), "UTF-8").replace('^', '/').replace('*', '+');
            int cameraID = Integer.parseInt(new String(cipher(Cipher.DECRYPT_MODE, Encryption.SIMPLE_KEY)
                    .doFinal(Base64.getDecoder().decode(id)), StandardCharsets.UTF_8));
            JSONObject status = cameras.get(cameraID).getJSONObject("status");
            html = "<h3>Status history of " + cameras.get(cameraID).getString("description") + "</h3><p>"
                    + status.getString("StatusDate") + ": " + status.getString("Message") + ", "
                    + status.get("Voltage") + " volts</p>";
        } else if (path.equals("/mobile/knowledge")) {
            html = "<h3>Knowledge</h3><p>How to place and set up a cellular trail camera.</p>";
        } else if (path.equals("/mobile/videos")) {
            html = "<h3>Videos</h3><p>Setting up your camera, step by step.</p>";
        } else if (path.equals("/mobile/news")) {
            html = "<h3>News</h3><p>Firmware 4.1.7 is out for the GW-400.</p>";
        } else {
            html = null;
        }
        byte[] bytes = (html == null ? "Not found" : "<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(html == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void send(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        exchange.close();
    }
}
