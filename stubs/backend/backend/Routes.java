// Stands in for the routes of the app's operator back end: one entry per route the app calls, keyed by
// its ApiConfig URL, answered from the request's form and the state below (seed.json plus what requests make).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.TripleDesUtil;
import com.zjtech.cep.service.HCEService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.xutils.x;

import static backend.Backend.fail;
import static backend.Backend.ok;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Routes {
    interface Route {
        Object answer(Map<String, String> form) throws Exception;
    }

    static final Map<String, Route> TABLE = new HashMap<>();
    static JSONObject seed;
    /** Users by userNo. */
    static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Orders by platformNo; bills and messages follow from them. */
    static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** What the push service was asked to deliver: {client id, payload}; a test hands them to PushReceiver. */
    public static final List<String[]> pushes = new CopyOnWriteArrayList<>();
    static final int PAGE_SIZE = 5;

    static void reset() throws Exception {
        try (InputStream in = Routes.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
        users.clear();
        orders.clear();
        captchas.clear(); sms.clear(); smsTokens.clear(); opens.clear(); lastCaptcha = null;
        pushes.clear();
        loads.clear();
        HCEService.issued.clear();
    }

    /** A user with a session, as a login from this phone leaves it: userNo, loginToken (kept by the app) and token. */
    public static JSONObject signedIn(String phoneNo) {
        JSONObject user = new JSONObject().fluentPut("userNo", String.valueOf(10001 + users.size())).fluentPut("phoneNo", phoneNo)
                .fluentPut("loginToken", UUID.randomUUID().toString()).fluentPut("token", UUID.randomUUID().toString());
        users.put(user.getString("userNo"), user);
        return user;
    }

    static JSONObject byToken(String token) {
        return users.values().stream().filter(u -> token != null && token.equals(u.getString("token"))).findFirst().orElse(null);
    }

    /** The operator's side of an order (a merchant's sale, a refund, a recharge...), paid through the channel given (null:
     *  unpaid): kept, and pushed to the user's device. */
    public static String order(String userNo, String ordType, String merchant, String payment, String channel) {
        String no = String.format("%s%04d", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), orders.size() + 1);
        orders.put(no, new JSONObject().fluentPut("platformNo", no).fluentPut("userNo", userNo).fluentPut("ordType", ordType)
                .fluentPut("ordName", seed.getJSONArray("orderNames").get(Integer.parseInt(ordType) - 1)).fluentPut("merchantName", merchant)
                .fluentPut("payMent", new BigDecimal(payment)).fluentPut("paid", channel != null).fluentPut("crtDateTime", no.substring(0, 14))
                .fluentPut("cChannelAccID", channel == null ? "" : channel).fluentPut("remark1", ""));
        String cid = users.get(userNo).getString("cid");
        if (cid != null)
            pushes.add(new String[]{cid, new JSONObject().fluentPut("plNo", no).fluentPut("ordType", ordType).toJSONString()});
        return no;
    }

    static JSONObject notice(JSONObject o) {
        JSONObject content = new JSONObject().fluentPut("PLNO", o.get("platformNo")).fluentPut("ORDNAME", o.get("ordName"))
                .fluentPut("PAYMENT", o.get("payMent")).fluentPut("ORDTYPE", o.get("ordType"))
                .fluentPut("DTIME", o.get("crtDateTime")).fluentPut("TYPE", o.getBoolean("paid") ? "2" : "1")
                .fluentPut("ACCNAME", o.get("merchantName"));
        return new JSONObject().fluentPut("platformNo", o.get("platformNo")).fluentPut("ordType", o.get("ordType"))
                .fluentPut("notifyText", o.get("ordName")).fluentPut("notifyContent", content.toJSONString());
    }

    /** The catalogue's apps (seed appGroups) with these comma-joined ids, in that order; unknown ids left out. */
    static List<Object> apps(String ids) {
        Map<String, Object> all = new HashMap<>();
        for (Object g : seed.getJSONArray("appGroups"))
            for (Object a : ((JSONObject) g).getJSONArray("apps")) all.put(((JSONObject) a).getString("appId"), a);
        return Arrays.stream(ids.split(",")).map(all::get).filter(a -> a != null).collect(Collectors.toList());
    }

    /** The answer to a request whose session (user no, token) is unknown: MainActivity then opens Login. */
    static JSONObject session() {
        return fail("LOGIN_001", "登录已失效，请重新登录");
    }

    /** The weather host the home tab asks (not the operator's). */
    static final String WEATHER_URL = "http://wthrcdn.etouch.cn/weather_mini";
    /** Placeholder pictures: a PNG of the colour given as c (hex RGB). */
    static final String IMAGE_URL = ApiConfig.OPEN_BASE_URL + "img.png";

    static byte[] image(String rgb) throws IOException {
        BufferedImage img = new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, 36, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The operator publishes this version record of the app (appVer, context, downloadUrl); null: none, the check answers an error. */
    public static void release(JSONObject appVersion) {
        seed.put("appVersion", appVersion);
    }

    static {
        TABLE.put(IMAGE_URL, form -> image(form.get("c")));
        TABLE.put(ApiConfig.LOADING_IMAGE_URL, form ->
                ok(new JSONObject().fluentPut("startImg", seed.getJSONObject("startImgs").getString(form.get("area")))));
        TABLE.put(ApiConfig.QUERY_ADS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("ads"))));
        TABLE.put(ApiConfig.MY_APPS_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            String ids = user == null ? null : user.getString("apps" + form.get("cityID"));
            return ok(new JSONObject().fluentPut("data", apps(ids == null ? seed.getString("myApps") : ids))
                    .fluentPut("newAppIDs", seed.getString("newAppIDs")));
        });
        TABLE.put(ApiConfig.QUERY_APPS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("appGroups"))));
        TABLE.put(ApiConfig.SAVE_MY_APPS_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            String ids = String.valueOf(form.get("appIDs"));
            if (apps(ids).size() != ids.split(",").length) return fail("B30002", "应用不存在");
            user.put("apps" + form.get("cityID"), ids);
            return ok(new JSONObject());
        });
        TABLE.put(ApiConfig.NEWS_LIST_URL, form -> {
            List<Object> news = seed.getJSONObject("news").getJSONArray(String.valueOf(form.get("area")));
            if (news == null) news = new ArrayList<>();
            int from = Math.min((Integer.parseInt(form.get("page")) - 1) * PAGE_SIZE, news.size());
            int to = Math.min(from + PAGE_SIZE, news.size());
            return ok(new JSONObject().fluentPut("nextStatus", to < news.size() ? 1 : 0).fluentPut("data", news.subList(from, to)));
        });
        TABLE.put(WEATHER_URL, form -> {
            JSONObject data = seed.getJSONObject("weather").getJSONObject(String.valueOf(form.get("citykey")));
            return new JSONObject().fluentPut("status", data == null ? 1002 : 1000).fluentPut("data", data);
        });
        TABLE.put(ApiConfig.APP_VERSION_URL, form -> seed.get("appVersion") == null ? fail("B30004", "暂无版本信息") : ok(seed.getJSONObject("appVersion")));
        TABLE.put(ApiConfig.NOTIFY_LIST_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            List<JSONObject> mine = orders.values().stream().filter(o -> o.get("userNo").equals(user.get("userNo")))
                    .sorted((a, b) -> b.getString("platformNo").compareTo(a.getString("platformNo"))).collect(Collectors.toList());
            int page = Integer.parseInt(form.get("page")), from = Math.min((page - 1) * PAGE_SIZE, mine.size());
            int to = Math.min(from + PAGE_SIZE, mine.size());
            return ok(new JSONObject().fluentPut("page", page).fluentPut("pageSum", (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE)
                    .fluentPut("nextStatus", to < mine.size() ? 1 : 0)
                    .fluentPut("data", mine.subList(from, to).stream().map(Routes::notice).collect(Collectors.toList())));
        });
        TABLE.put(ApiConfig.ORDER_INFO_URL, form -> {
            JSONObject user = byToken(form.get("token")), o = orders.get(String.valueOf(form.get("platformNo")));
            if (user == null) return session();
            if (o == null || !o.get("userNo").equals(user.get("userNo")) || !o.get("ordType").equals(form.get("ordType")))
                return fail("B30001", "订单不存在");
            return ok(new JSONObject().fluentPut("data", new JSONObject(o).fluentPut("ordNum", "M" + o.get("platformNo"))
                    .fluentPut("tranMsg", o.getBoolean("paid") ? "交易成功" : "等待支付")));
        });
        TABLE.put(ApiConfig.DOWNLOAD_URL, form -> {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("version"));
                zip.write(seed.getJSONObject("appVersion").getString("appVer").getBytes("UTF-8"));
            }
            return apk.toByteArray();
        });
        TABLE.put(ApiConfig.AUTO_LOGIN_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userNo")));
            if (user == null || !String.valueOf(form.get("loginToken")).equals(user.get("loginToken"))) return session();
            user.put("cid", form.get("cid"));
            return opened(user, new JSONObject().fluentPut("token", user.getString("token")));
        });
    }

    // Account: captcha, login, register, SMS codes, passwords, user info, third-party accounts.
    /** Captcha codes by image token; lastCaptcha is the code of the image drawn last (what a person reads on the screen). */
    static final Map<String, String> captchas = new ConcurrentHashMap<>();
    public static volatile String lastCaptcha;
    /** The SMS gateway: the last code sent to each phone. */
    public static final Map<String, String> sms = new ConcurrentHashMap<>();
    /** SMS requests by token: {phoneNo, type (1 register, 2 reset, 3 third-party), code, checked}. */
    static final Map<String, JSONObject> smsTokens = new ConcurrentHashMap<>();
    /** Third-party accounts by platform/openID: {userNo, platform, openID, info}. */
    static final Map<String, JSONObject> opens = new ConcurrentHashMap<>();
    /** The Set-Cookie of the answer being made: the session cookie the app's HTTP client keeps and sends back. */
    static final ThreadLocal<String> setCookie = new ThreadLocal<>();
    /** Segments a-g of each digit (bits) and their rectangles {x, y, w, h} in a 16x34 cell. */
    static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    static final int[][] SEGMENTS = {{2, 0, 12, 3}, {13, 2, 3, 14}, {13, 18, 3, 14}, {2, 31, 12, 3}, {0, 18, 3, 14}, {0, 2, 3, 14}, {2, 16, 12, 3}};

    static byte[] captchaImage(String code) throws IOException {
        BufferedImage img = new BufferedImage(90, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 90, 40);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++)
            for (int s = 0; s < 7; s++)
                if ((DIGITS[code.charAt(i) - '0'] >> s & 1) != 0)
                    g.fillRect(6 + i * 21 + SEGMENTS[s][0], 3 + SEGMENTS[s][1], SEGMENTS[s][2], SEGMENTS[s][3]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static JSONObject byPhone(String phoneNo) {
        return users.values().stream().filter(u -> u.get("phoneNo").equals(phoneNo)).findFirst().orElse(null);
    }

    /** ok(result), opening the user's session: the cookie BSTOKEN holds its token. */
    static JSONObject opened(JSONObject user, JSONObject result) {
        setCookie.set("BSTOKEN=" + user.getString("token") + "; Path=/");
        return ok(result);
    }

    /** A login: new login token (kept by the app for auto-login) and session token. */
    static JSONObject signIn(JSONObject user, Map<String, String> form) {
        user.fluentPut("loginToken", UUID.randomUUID().toString()).fluentPut("token", UUID.randomUUID().toString()).put("cid", form.get("cid"));
        return opened(user, new JSONObject().fluentPut("userNo", user.get("userNo")).fluentPut("phoneNo", user.get("phoneNo"))
                .fluentPut("loginToken", user.get("loginToken")).fluentPut("access_token", user.get("token")));
    }

    /** The SMS request of the form's token once its code was checked, for this type; else null. */
    static JSONObject checked(Map<String, String> form, String type) {
        JSONObject request = smsTokens.get(String.valueOf(form.get("token")));
        return request != null && request.getBooleanValue("checked") && type.equals(request.get("type")) ? request : null;
    }

    static Object register(Map<String, String> form, String type) {
        JSONObject request = checked(form, type);
        if (request == null) return fail("B31005", "短信校验码错误");
        if (byPhone(request.getString("phoneNo")) != null) return fail("B31003", "该手机号已注册");
        if (!String.valueOf(form.get("loginPwd")).equals(form.get("reLoginPwd"))) return fail("B31007", "两次输入的密码不一致");
        smsTokens.remove(form.get("token"));
        JSONObject user = signedIn(request.getString("phoneNo")).fluentPut("userName", form.get("userName"))
                .fluentPut("loginPwd", form.get("loginPwd")).fluentPut("referrer", form.get("referrer"));
        return ok(new JSONObject().fluentPut("userNo", user.get("userNo")).fluentPut("phoneNo", user.get("phoneNo")));
    }

    static JSONObject profile(JSONObject user) {
        return new JSONObject().fluentPut("userNo", user.get("userNo")).fluentPut("userName", user.get("userName"))
                .fluentPut("phoneNo", user.get("phoneNo")).fluentPut("sex", user.getOrDefault("sex", "1"))
                .fluentPut("points", user.getOrDefault("points", 0)).fluentPut("realStatus", user.getOrDefault("realStatus", "0"));
    }

    static boolean ownOpen(JSONObject open, Object userNo, Object platform) {
        return open.get("userNo").equals(userNo) && open.get("platform").equals(platform);
    }

    static {
        TABLE.put(ApiConfig.CHECK_IMG_URL, form -> {
            String code = String.format("%04d", (int) (Math.random() * 10000)), token = UUID.randomUUID().toString();
            captchas.put(token, lastCaptcha = code);
            return ok(new JSONObject().fluentPut("image", Base64.getEncoder().encodeToString(captchaImage(code))).fluentPut("token", token));
        });
        TABLE.put(ApiConfig.LOGIN_URL, form -> {
            String code = captchas.remove(String.valueOf(form.get("token")));
            if (code == null || !code.equals(form.get("imgCode"))) return fail("B31001", "图形校验码错误");
            JSONObject user = byPhone(form.get("loginNo"));
            if (user == null || !String.valueOf(form.get("loginPwd")).equals(user.get("loginPwd"))) return fail("B31002", "手机号或登录密码错误");
            return signIn(user, form);
        });
        TABLE.put(ApiConfig.LOGOUT_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            user.remove("token");
            user.remove("loginToken");
            setCookie.set("BSTOKEN=; Path=/; Max-Age=0");
            return ok(new JSONObject());
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_SEND_SMS_URL, form -> {
            String phone = String.valueOf(form.get("phoneNo")), type = String.valueOf(form.get("type"));
            if ("1".equals(type) && byPhone(phone) != null) return fail("B31003", "该手机号已注册");
            if ("2".equals(type) && byPhone(phone) == null) return fail("B31004", "该手机号未注册");
            String code = String.format("%06d", (int) (Math.random() * 1000000)), token = UUID.randomUUID().toString();
            sms.put(phone, code);
            smsTokens.put(token, new JSONObject().fluentPut("phoneNo", phone).fluentPut("type", type).fluentPut("code", code));
            return ok(new JSONObject().fluentPut("sendsec", 60).fluentPut("token", token));
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_CHECK_SMS_URL, form -> {
            JSONObject request = smsTokens.get(String.valueOf(form.get("token")));
            if (request == null || !request.get("phoneNo").equals(form.get("phoneNo")) || !request.get("type").equals(form.get("type"))
                    || !request.get("code").equals(form.get("smsCode"))) return fail("B31005", "短信校验码错误");
            request.put("checked", true);
            JSONObject user = byPhone(request.getString("phoneNo"));
            return ok(new JSONObject().fluentPut("phoneNo", request.get("phoneNo")).fluentPut("userNo", user == null ? null : user.get("userNo")));
        });
        TABLE.put(ApiConfig.REG_URL, form -> register(form, "1"));
        TABLE.put(ApiConfig.RESET_LOGIN_PWD_URL, form -> {
            JSONObject request = checked(form, "2");
            if (request == null) return fail("B31005", "短信校验码错误");
            if (!String.valueOf(form.get("loginPwd")).equals(form.get("reLoginPwd"))) return fail("B31007", "两次输入的密码不一致");
            smsTokens.remove(form.get("token"));
            byPhone(request.getString("phoneNo")).put("loginPwd", form.get("loginPwd"));
            return ok(new JSONObject().fluentPut("phoneNo", request.get("phoneNo")));
        });
        TABLE.put(ApiConfig.UPDATE_PWD_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            if (!String.valueOf(form.get("oldPwd")).equals(user.get("loginPwd"))) return fail("B31006", "旧登录密码错误");
            if (!String.valueOf(form.get("newPwd")).equals(form.get("reNewPwd"))) return fail("B31007", "两次输入的密码不一致");
            user.put("loginPwd", form.get("newPwd"));
            return ok(new JSONObject());
        });
        TABLE.put(ApiConfig.QUERY_USER_INFO_URL, form -> {
            JSONObject user = byToken(cookie(form, "BSTOKEN"));
            return user == null ? session() : ok(profile(user));
        });
        // The open platform knows a user by the access token it issued: that is its userNo there (JsBridge.login hands
        // the open userNo on as access_token), orgUserNo the account's.
        TABLE.put(ApiConfig.USER_INFO_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (!signed(form)) return fail("B30003", "签名错误");
            return user == null ? session() : ok(profile(user).fluentPut("userNo", user.get("token")).fluentPut("orgUserNo", user.get("userNo")));
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_QUERY_URL, form -> ok(new JSONObject().fluentPut("data", opens.get(form.get("platform") + "/" + form.get("openID")))));
        TABLE.put(ApiConfig.OPEN_LOGIN_BIND_URL, form -> {
            if (!users.containsKey(String.valueOf(form.get("userNo")))) return fail("B31008", "用户不存在");
            opens.values().removeIf(o -> ownOpen(o, form.get("userNo"), form.get("platform")));
            JSONObject open = new JSONObject().fluentPut("userNo", form.get("userNo")).fluentPut("platform", form.get("platform"))
                    .fluentPut("openID", form.get("openID")).fluentPut("info", form.get("info"));
            opens.put(form.get("platform") + "/" + form.get("openID"), open);
            return ok(open);
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_REG_URL, form -> register(form, "3"));
        TABLE.put(ApiConfig.OPEN_LOGIN_URL, form -> {
            JSONObject open = opens.get(form.get("platform") + "/" + form.get("openID"));
            return open == null ? fail("B31009", "第三方账号未绑定") : signIn(users.get(open.getString("userNo")), form);
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_LIST_URL, form -> {
            JSONObject user = byToken(cookie(form, "BSTOKEN"));
            return user == null ? session() : ok(new JSONObject().fluentPut("data",
                    opens.values().stream().filter(o -> o.get("userNo").equals(user.get("userNo"))).collect(Collectors.toList())));
        });
        TABLE.put(ApiConfig.OPEN_LOGIN_UNBIND_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            return opens.values().removeIf(o -> ownOpen(o, user.get("userNo"), form.get("platform")))
                    ? ok(new JSONObject().fluentPut("platform", form.get("platform"))) : fail("B31010", "未绑定该平台");
        });
    }

    // IC cards: a user's bound cards ("cards": {cardNo, issuerID, remark}); their bills are the card's trips kept by the
    // operator (seed cardTrips, offline, type 0) and the user's paid consumption orders naming the card (online, type 1).
    /** A card bound to this user, as BIND_CARD_URL leaves it. */
    public static void bindCard(String userNo, String cardNo, String issuerID, String remark) {
        ((List<Object>) users.get(userNo).computeIfAbsent("cards", k -> new JSONArray())).add(new JSONObject()
                .fluentPut("cardNo", cardNo).fluentPut("issuerID", issuerID).fluentPut("remark", remark));
    }

    /** A paid consumption order of this user charged to a card (its channel). */
    public static JSONObject cardPayment(String userNo, String cardNo, String merchant, String fee) {
        return orders.get(order(userNo, "1", merchant, fee, cardNo)).fluentPut("cardNo", cardNo);
    }

    static JSONArray cards(JSONObject user) {
        return (JSONArray) user.computeIfAbsent("cards", k -> new JSONArray());
    }

    static JSONObject bill(String type, String dateTime, Object id, Object fee, Object memo) {
        return new JSONObject().fluentPut("type", type).fluentPut("tranDate", dateTime.substring(0, 8))
                .fluentPut("tranTime", dateTime.substring(8)).fluentPut("id", id).fluentPut("fee", fee).fluentPut("memo", memo);
    }

    static {
        TABLE.put(ApiConfig.OFF_ISSUER_IDS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("offIssuers"))));
        TABLE.put(ApiConfig.CARD_LIST_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            return ok(new JSONObject().fluentPut("cardList", Base64.getEncoder().encodeToString(cards(user).toJSONString().getBytes(UTF_8))));
        });
        TABLE.put(ApiConfig.BIND_CARD_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            String cardNo = String.valueOf(form.get("cardNo")), issuer = form.get("issuerID");
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            if (!cardNo.matches("\\d{19}")) return fail("B32001", "卡号格式不正确");
            if (seed.getJSONArray("offIssuers").stream().anyMatch(i -> ((JSONObject) i).get("CODE").equals(issuer)))
                return fail("B32002", "该地区通卡公司尚未接入");
            if (users.values().stream().anyMatch(u -> cards(u).stream().anyMatch(c -> ((JSONObject) c).get("cardNo").equals(cardNo))))
                return fail("B32003", "该卡已被绑定");
            bindCard(user.getString("userNo"), cardNo, issuer, form.get("remark"));
            return ok(new JSONObject().fluentPut("cardNo", cardNo));
        });
        TABLE.put(ApiConfig.UNBIND_CARD_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            return cards(user).removeIf(c -> ((JSONObject) c).get("cardNo").equals(form.get("cardNo"))
                    && ((JSONObject) c).get("issuerID").equals(form.get("issuerID")))
                    ? ok(new JSONObject().fluentPut("cardNo", form.get("cardNo"))) : fail("B32004", "未绑定该卡");
        });
        // Bills of the user's cards (one when cardNo is given), newest first; type -1 all, 0 offline, 1 online.
        TABLE.put(ApiConfig.BILL_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            String cardNo = String.valueOf(form.getOrDefault("cardNo", "")), type = String.valueOf(form.get("type"));
            List<String> mine = cards(user).stream().map(c -> ((JSONObject) c).getString("cardNo"))
                    .filter(c -> cardNo.isEmpty() || c.equals(cardNo)).collect(Collectors.toList());
            List<JSONObject> bills = new ArrayList<>();
            for (String card : "1".equals(type) ? new ArrayList<String>() : mine) {
                JSONArray trips = seed.getJSONObject("cardTrips").getJSONArray(card);
                for (int i = 0; trips != null && i < trips.size(); i++) {
                    JSONObject t = trips.getJSONObject(i);
                    bills.add(bill("0", t.getString("time"), card + i, t.get("fee"), t.get("memo")));
                }
            }
            if (!"0".equals(type)) orders.values().stream().filter(o -> "1".equals(o.get("ordType")) && o.getBooleanValue("paid")
                    && o.get("userNo").equals(user.get("userNo")) && mine.contains(o.get("cardNo"))).forEach(o ->
                    bills.add(bill("1", o.getString("crtDateTime"), o.get("platformNo"), o.getBigDecimal("payMent").negate(), o.get("merchantName"))));
            bills.sort((a, b) -> (b.getString("tranDate") + b.get("tranTime") + b.get("id")).compareTo(a.getString("tranDate") + a.get("tranTime") + a.get("id")));
            int from = Math.min((Integer.parseInt(form.get("pageNo")) - 1) * PAGE_SIZE, bills.size()), to = Math.min(from + PAGE_SIZE, bills.size());
            return ok(new JSONObject().fluentPut("nextStatus", to < bills.size() ? 1 : 0).fluentPut("data", bills.subList(from, to)));
        });
    }

    // Bank cards: a user's bound bank cards ("bankCards": {id, cardName (the holder), bankCard, isBocCard, depositBank,
    // fribkn}) at the seed's deposit banks (by bank; "" for the other banks), or Bank of China's own (seed boc, fribkn "0").
    static JSONArray bankCards(JSONObject user) {
        return (JSONArray) user.computeIfAbsent("bankCards", k -> new JSONArray());
    }

    static JSONObject depositBank(String fribkn) {
        return seed.getJSONObject("depositBanks").values().stream().flatMap(l -> ((JSONArray) l).stream())
                .map(b -> (JSONObject) b).filter(b -> b.get("fribkn").equals(fribkn)).findFirst().orElse(null);
    }

    /** A bank card bound to this user at the deposit bank of this fribkn ("0": Bank of China), as BIND_BANK_CARD_URL leaves it. */
    public static JSONObject bindBankCard(String userNo, String cardNo, String holder, String fribkn) {
        JSONObject bank = "0".equals(fribkn) ? seed.getJSONObject("boc") : depositBank(fribkn), card = new JSONObject().fluentPut("id", UUID.randomUUID().toString())
                .fluentPut("cardName", holder).fluentPut("bankCard", cardNo).fluentPut("isBocCard", "0".equals(fribkn) ? 1 : 0)
                .fluentPut("depositBank", bank.get("depositBank")).fluentPut("fribkn", fribkn);
        bankCards(users.get(userNo)).add(card);
        return card;
    }

    static {
        TABLE.put(ApiConfig.BANKS_URL, form -> byToken(form.get("token")) == null ? session()
                : ok(new JSONObject().fluentPut("data", seed.getJSONArray("banks"))));
        TABLE.put(ApiConfig.DEPOSIT_BANKS_URL, form -> {
            JSONArray banks = seed.getJSONObject("depositBanks").getJSONArray(String.valueOf(form.get("bank")));
            return byToken(form.get("token")) == null ? session() : ok(new JSONObject().fluentPut("data", banks == null ? new JSONArray() : banks));
        });
        TABLE.put(ApiConfig.BANK_CARD_LIST_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            return user == null ? session() : ok(new JSONObject().fluentPut("data", bankCards(user)));
        });
        // The code goes to the user's phone; a bind takes it once.
        TABLE.put(ApiConfig.BANKCARD_SEND_SMS_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            String code = String.format("%06d", (int) (Math.random() * 1000000));
            sms.put(user.getString("phoneNo"), code);
            user.put("bankSms", code);
            return ok(new JSONObject().fluentPut("sendsec", 60));
        });
        TABLE.put(ApiConfig.BIND_BANK_CARD_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            String cardNo = String.valueOf(form.get("bankCardNo")), fribkn = "true".equals(form.get("isBocCard")) ? "0" : form.get("fribkn");
            if (user == null) return session();
            if (!String.valueOf(form.get("smsCode")).equals(user.get("bankSms"))) return fail("B35001", "短信校验码错误");
            if (!cardNo.matches("\\d{16,19}")) return fail("B35002", "银行卡卡号格式不正确");
            if (!"0".equals(fribkn) && depositBank(fribkn) == null) return fail("B35003", "开户行不存在");
            if (bankCards(user).stream().anyMatch(c -> ((JSONObject) c).get("bankCard").equals(cardNo))) return fail("B35004", "该卡已绑定");
            user.remove("bankSms");
            return ok(bindBankCard(user.getString("userNo"), cardNo, String.valueOf(form.get("cardHolder")), fribkn));
        });
        TABLE.put(ApiConfig.UNBIND_BANK_CARD_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            return bankCards(user).removeIf(c -> ((JSONObject) c).get("id").equals(form.get("bankCardID")))
                    ? ok(new JSONObject().fluentPut("bankCardID", form.get("bankCardID"))) : fail("B35005", "未绑定该卡");
        });
    }

    // Recharge and pay, open-platform pages, feedback. Recharge orders are orders of ordType 3 with cardNo and
    // issuerID; "paid" is set when the payment provider reports them (paid), and only then are they loads to write.
    /** The stand-in's H5 pay page of an order; PAY_ORDER_URL hands the app its address. */
    public static final String PAY_PAGE_URL = ApiConfig.OPEN_BASE_URL + "icpay/buzz/recharge/payPage.do";
    /** Where the feedback page's form posts. */
    static final String FEEDBACK_SAVE_URL = ApiConfig.OPEN_BASE_URL + "portal/feedback/save.do";

    /** A recharge order of this user for a card, unpaid. */
    public static JSONObject recharge(String userNo, String cardNo, String issuerID, String fee) {
        return orders.get(order(userNo, "3", cardNo, fee, null)).fluentPut("cardNo", cardNo).fluentPut("issuerID", issuerID)
                .fluentPut("remark1", "充值卡号" + cardNo);
    }

    /** What the payment provider tells the operator: this order was paid through that channel. A recharge of a virtual
     *  card becomes the card's pending load on the HCE platform. */
    public static void paid(String platformNo, String channel) {
        JSONObject o = orders.get(platformNo).fluentPut("paid", true).fluentPut("cChannelAccID", channel);
        if ("3".equals(o.get("ordType"))) HCEService.credit(o.getString("cardNo"), o.getBigDecimal("payMent").movePointRight(2).intValue());
    }

    /** Whether the form's sign is RsaSigner's over its other non-empty fields sorted by name (the provisioned key). */
    static boolean signed(Map<String, String> form) throws Exception {
        String content = new TreeMap<>(form).entrySet().stream()
                .filter(e -> !e.getKey().equalsIgnoreCase("sign") && !e.getKey().equals("Cookie") && !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        Signature verifier = Signature.getInstance("SHA1WithRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(ApiConfig.PUBLIC_KEY))));
        verifier.update(content.getBytes("UTF-8"));
        Base64.Decoder mime = Base64.getMimeDecoder();
        return form.get("sign") != null && verifier.verify(mime.decode(mime.decode(form.get("sign"))));
    }

    static String cookie(Map<String, String> form, String name) {
        return Arrays.stream(String.valueOf(form.get("Cookie")).split("; ?")).filter(c -> c.startsWith(name + "="))
                .map(c -> c.substring(name.length() + 1)).findFirst().orElse(null);
    }

    static String page(String title, String body) {
        return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + body + "</body></html>";
    }

    /** A page of the open platform: the body for the signed request's user (null when access_token names none). */
    static Route openPage(String title, BiFunction<Map<String, String>, JSONObject, String> body) {
        return form -> !signed(form) ? page("签名错误", "") : page(title, body.apply(form, byToken(form.get("access_token"))));
    }

    /** The first of these seed items whose field has this value; null when none has. */
    static JSONObject seedItem(Stream<Object> items, String field, Object value) {
        return items.map(i -> (JSONObject) i).filter(i -> value != null && value.equals(i.get(field))).findFirst().orElse(null);
    }

    static String orderRows(List<JSONObject> list) {
        return list.stream().map(o -> String.format("<li>%s %s元 %s</li>", o.get("crtDateTime"), o.get("payMent"),
                o.getBoolean("paid") ? "已支付" : "未支付")).collect(Collectors.joining("", "<ul>", "</ul>"));
    }

    /** The issuers' record of a card: seed cardHolders, or a virtual card the HCE platform issued (its user and balance). */
    static JSONObject holder(String cardNo) {
        JSONObject holder = seed.getJSONObject("cardHolders").getJSONObject(cardNo);
        HCEService.Card card = HCEService.issued.get(cardNo);
        return holder != null || card == null ? holder : new JSONObject().fluentPut("issuerID", card.issuerID)
                .fluentPut("name", card.holder).fluentPut("balance", new BigDecimal(card.balance).movePointLeft(2));
    }

    /** What a card may still take: the issuer's cap less its balance and its paid recharges not yet written to it. */
    static BigDecimal limit(String cardNo, JSONObject holder) {
        return seed.getJSONObject("recharge").getBigDecimal("cap").subtract(holder.getBigDecimal("balance")).subtract(orders.values()
                .stream().filter(o -> "3".equals(o.get("ordType")) && cardNo.equals(o.get("cardNo")) && o.getBooleanValue("paid")
                        && !o.getBooleanValue("written")).map(o -> o.getBigDecimal("payMent")).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    static {
        // The card's holder (holder: the issuers' records) and the amounts it may take.
        TABLE.put(ApiConfig.RECHARGE_LIMIT_URL, form -> {
            JSONObject holder = holder(String.valueOf(form.get("cardNo")));
            if (byToken(form.get("token")) == null) return session();
            if (holder == null) return fail("1002", "卡号不存在");
            if (!holder.get("issuerID").equals(form.get("issuerID"))) return fail("2001", "发卡方无此卡号");
            return ok(new JSONObject().fluentPut("cardName", holder.get("name")).fluentPut("maxLimit", limit(form.get("cardNo"), holder))
                    .fluentPut("limitMoneys", seed.getJSONObject("recharge").getJSONArray("moneys")));
        });
        TABLE.put(ApiConfig.PAY_ORDER_URL, form -> {
            JSONObject user = byToken(form.get("token")), holder = holder(String.valueOf(form.get("cardNo")));
            if (user == null || !user.get("userNo").equals(form.get("userNo"))) return session();
            if (holder == null) return fail("1002", "卡号不存在");
            if (!holder.get("issuerID").equals(form.get("issuerID"))) return fail("2001", "发卡方无此卡号");
            if (!seed.getJSONObject("recharge").getJSONArray("moneys").contains(form.get("fee"))
                    || limit(form.get("cardNo"), holder).compareTo(new BigDecimal(form.get("fee"))) < 0) return fail("B34002", "充值金额超出可充额度");
            return ok(new JSONObject().fluentPut("url", PAY_PAGE_URL).fluentPut("params", new JSONObject().fluentPut("platformNo",
                    recharge(user.getString("userNo"), form.get("cardNo"), form.get("issuerID"), form.get("fee")).get("platformNo"))));
        });
        TABLE.put(PAY_PAGE_URL, form -> {
            JSONObject o = orders.get(String.valueOf(form.get("platformNo")));
            if (o == null) return page("订单不存在", "");
            String no = o.getString("platformNo");
            JSONObject wx = new JSONObject().fluentPut("platformNo", no).fluentPut("appid", "wx" + o.get("issuerID"))
                    .fluentPut("prepayid", no).fluentPut("package", "Sign=WXPay").fluentPut("noncestr", UUID.randomUUID().toString())
                    .fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            JSONObject card = new JSONObject().fluentPut("fee", o.get("payMent")).fluentPut("cardNo", o.get("cardNo")).fluentPut("orderNo", no);
            return page("充值 " + o.get("payMent") + " 元", String.format("<p>%s</p><script>var wx=%s,up=%s,card=%s;"
                            + "function paid(){JsBridge.writeCard(JSON.stringify(card))}"
                            + "var alipayCallBack=paid,wxpayCallBack=paid,unionpayCallBack=paid</script>"
                            + "<button onclick=\"JsBridge.alipay('%s')\">支付宝</button>"
                            + "<button onclick='JsBridge.weixinpay(JSON.stringify(wx))'>微信支付</button>"
                            + "<button onclick='JsBridge.unionpay(JSON.stringify(up))'>银联</button>", o.get("cardNo"), wx,
                    new JSONObject().fluentPut("platformNo", no).fluentPut("TN", no), card,
                    Base64.getEncoder().encodeToString(("out_trade_no=" + no + "&total_amount=" + o.get("payMent")).getBytes(UTF_8))));
        });
        TABLE.put(ApiConfig.PAY_FINISH_URL, form -> {
            JSONObject user = byToken(form.get("token")), o = orders.get(String.valueOf(form.get("platformNo")));
            if (user == null) return session();
            if (o == null || !o.get("userNo").equals(user.get("userNo"))) return fail("B30001", "订单不存在");
            return ok(new JSONObject().fluentPut("tranState", o.getBoolean("paid") ? "T" : "W"));
        });
        TABLE.put(ApiConfig.AUTHORIZE_URL, openPage("快捷登录", (form, user) -> String.format("<form method='post' action='%s'>"
                + "<input name='phoneNo'><input name='password' type='password'><button>登录</button></form><script>"
                + "function appLogin(d,t,v,a,c){document.forms[0].insertAdjacentHTML('beforeend',"
                + "'<input type=hidden name=cid value='+c+'>')}function setUserNo(n){document.forms[0].phoneNo.value=n}</script>",
                form.get("redirect_url"))));
        TABLE.put(ApiConfig.OPEN_REG_URL, openPage("注册", (form, user) -> String.format("<form method='post' action='%s'>"
                + "<input name='phoneNo'><input name='password' type='password'><button>注册</button></form>", form.get("redirect_url"))));
        TABLE.put(ApiConfig.USER_INFO_PAGE_URL, openPage("个人信息", (form, user) -> user == null
                ? "<script>JsBridge.fail('LOGIN_001','登录已失效，请重新登录')</script>"
                : String.format("<p>用户号 %s</p><p>手机号 %s</p>", user.get("userNo"), user.get("phoneNo"))));
        TABLE.put(ApiConfig.RECHARGE_LIST_URL, openPage("卡账单", (form, user) -> user == null
                ? "<script>JsBridge.fail('LOGIN_001','登录已失效，请重新登录')</script>"
                : "<p>" + form.get("cardNo") + "</p>" + orderRows(orders.values().stream().filter(o -> o.get("userNo")
                .equals(user.get("userNo")) && form.get("cardNo").equals(o.get("cardNo"))).sorted((a, b) ->
                b.getString("platformNo").compareTo(a.getString("platformNo"))).collect(Collectors.toList()))));
        TABLE.put(ApiConfig.FEEDBACK_LIST_URL, form -> {
            JSONObject user = byToken(cookie(form, "BSTOKEN"));
            if (user == null) return page("意见反馈", "<p>请先登录</p>");
            List<JSONObject> mine = user.getJSONArray("feedback") == null ? new ArrayList<>()
                    : user.getJSONArray("feedback").toJavaList(JSONObject.class);
            return page("意见反馈", mine.stream().map(f -> String.format("<li>%s（图片 %s 字节）</li>", f.get("content"), f.get("image")))
                    .collect(Collectors.joining("", "<ul>", "</ul>")) + "<form method='post' enctype='multipart/form-data' action='"
                    + FEEDBACK_SAVE_URL + "'><textarea name='content'></textarea><input type='file' name='image' accept='image/*'>"
                    + "<button>提交</button></form>");
        });
        // Pages the app opens in its web views: the user agreement (seed agreement: its title, then its lines), a news
        // article (seed news, by id), an app's page (seed appGroups, by id) and the page of an ad (seed ads, by openUrl).
        TABLE.put(ApiConfig.AGREEMENT_URL, form -> {
            List<String> lines = seed.getJSONArray("agreement").toJavaList(String.class);
            return page(lines.get(0), lines.subList(1, lines.size()).stream().map(l -> "<p>" + l + "</p>").collect(Collectors.joining()));
        });
        TABLE.put(ApiConfig.NEW_PAGE_URL, form -> {
            JSONObject item = seedItem(seed.getJSONObject("news").values().stream().flatMap(l -> ((JSONArray) l).stream()), "id", form.get("news_id"));
            return item == null ? page("新闻不存在", "") : page(item.getString("title"), "<p>" + item.get("remark") + "</p>");
        });
        TABLE.put(ApiConfig.THIRD_AUTH_URL, form -> {
            JSONObject app = seedItem(seed.getJSONArray("appGroups").stream().flatMap(g -> ((JSONObject) g).getJSONArray("apps").stream()), "id", form.get("id"));
            return app == null ? page("应用不存在", "") : page(app.getString("appName"), "");
        });
        TABLE.put(ApiConfig.SPRING_PAGE_URL, form ->
                page(seedItem(seed.getJSONArray("ads").stream(), "openUrl", URLEncoder.encode(ApiConfig.SPRING_PAGE_URL, "UTF-8")).getString("title"), ""));
        TABLE.put(FEEDBACK_SAVE_URL, form -> {
            JSONObject user = byToken(cookie(form, "BSTOKEN"));
            if (user != null && !String.valueOf(form.get("content")).trim().isEmpty())
                ((List<Object>) user.computeIfAbsent("feedback", k -> new JSONArray())).add(new JSONObject()
                        .fluentPut("content", form.get("content")).fluentPut("image", String.valueOf(form.getOrDefault("image", "")).length()));
            return TABLE.get(ApiConfig.FEEDBACK_LIST_URL).answer(form);
        });
    }

    // Loads written to the card: a paid recharge order waits until a load carrying it is confirmed (LOAD_FINISH_URL)
    // or it is ignored; then it is "written". Loads by mainMessageId: {userNo, cardNo, amount (cents), orders, mac2, tac}.
    public static final Map<String, JSONObject> loads = new ConcurrentHashMap<>();

    /** The user's paid recharge orders not yet written, of one card (or all when cardNo is null). */
    static List<JSONObject> waiting(JSONObject user, String cardNo) {
        return orders.values().stream().filter(o -> "3".equals(o.get("ordType")) && o.getBooleanValue("paid")
                && !o.getBooleanValue("written") && o.get("userNo").equals(user.get("userNo"))
                && (cardNo == null || cardNo.equals(o.get("cardNo")))).sorted((a, b) ->
                a.getString("platformNo").compareTo(b.getString("platformNo"))).collect(Collectors.toList());
    }

    static int cents(List<JSONObject> due) {
        return due.stream().mapToInt(o -> o.getBigDecimal("payMent").movePointRight(2).intValue()).sum();
    }

    /** ok(result) with the sign RsaSigner.verifyJsonSignature checks: over the sorted non-empty (string) fields. */
    static JSONObject signedOk(JSONObject result) throws Exception {
        String content = new TreeMap<>(result).entrySet().stream().filter(e -> !e.getValue().toString().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        Signature signer = Signature.getInstance("SHA1WithRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(Base64.getDecoder().decode(ApiConfig.PRIVATE_KEY))));
        signer.update(content.getBytes(UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return ok(result.fluentPut("sign", b64.encodeToString(b64.encode(signer.sign()))));
    }

    static {
        TABLE.put(ApiConfig.WAIT_WRITE_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            return user == null ? session() : ok(new JSONObject().fluentPut("data", waiting(user, null).stream().map(o ->
                    new JSONObject().fluentPut("orderNo", o.get("platformNo")).fluentPut("cardNo", o.get("cardNo"))
                    .fluentPut("issuerID", o.get("issuerID")).fluentPut("orderDate", o.getString("crtDateTime").substring(0, 8))
                    .fluentPut("orderFee", o.get("payMent"))).collect(Collectors.toList())));
        });
        // One order (the write list), or every waiting order of a card (loaded onto a virtual card).
        TABLE.put(ApiConfig.IGNORE_WRITE_URL, form -> {
            JSONObject user = byToken(form.get("token"));
            if (user == null) return session();
            List<JSONObject> hit = waiting(user, form.get("cardNo")).stream().filter(o -> form.get("orderNo") == null
                    || o.get("platformNo").equals(form.get("orderNo"))).collect(Collectors.toList());
            hit.forEach(o -> o.put("written", true));
            return hit.isEmpty() ? fail("B33001", "无待圈存订单") : ok(new JSONObject().fluentPut("count", hit.size()));
        });
        TABLE.put(ApiConfig.CREDIT_LOAD_INIT_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            return signedOk(new JSONObject().fluentPut("cardNo", form.get("cardNo"))
                    .fluentPut("amount", String.valueOf(cents(waiting(user, form.get("cardNo"))))));
        });
        // The host's MAC2 over the card's load init (balance, serial, random, MAC1), the amount and the time.
        TABLE.put(ApiConfig.CREDIT_LOAD_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            List<JSONObject> due = waiting(user, form.get("cardNo"));
            if (due.isEmpty()) return fail("B33002", "当前无可圈存额度");
            String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), id = String.format("L%s%04d", now, loads.size() + 1);
            // MAC2 here is the hex hash code of the joined form fields, amount and time, and MAC1
            // is never checked. Under the PBOC electronic-purse load scheme, a host checks MAC1
            // and works out MAC2 with the card's load key, so a MAC2 from this stub is not one a
            // PBOC card would accept.
            String mac2 = String.format("%08X", (form.get("cardNo") + form.get("balance") + form.get("serialNum") + form.get("rnd")
                    + form.get("mac1") + cents(due) + now).hashCode());
            loads.put(id, new JSONObject().fluentPut("userNo", user.get("userNo")).fluentPut("cardNo", form.get("cardNo"))
                    .fluentPut("amount", cents(due)).fluentPut("mac2", mac2)
                    .fluentPut("orders", due.stream().map(o -> o.get("platformNo")).collect(Collectors.toList())));
            return signedOk(new JSONObject().fluentPut("mainMessageId", id).fluentPut("tranDate", now.substring(0, 8))
                    .fluentPut("tranTime", now.substring(8)).fluentPut("mac2", mac2).fluentPut("amount", String.valueOf(cents(due))));
        });
        // The card's TAC for a load confirms it: its orders are written.
        TABLE.put(ApiConfig.LOAD_FINISH_URL, form -> {
            JSONObject user = byToken(form.get("access_token"));
            if (user == null) return session();
            if (!signed(form)) return fail("B30003", "签名错误");
            JSONObject load = loads.get(String.valueOf(form.get("mainMessageId")));
            // Any non-empty tac confirms the load here. Under the PBOC load scheme, the issuer
            // checks the TAC with the card's TAC key before it counts the load as done.
            if (load == null || !load.get("userNo").equals(user.get("userNo")) || !load.get("cardNo").equals(form.get("cardNo"))
                    || !load.getString("amount").equals(form.get("fee"))
                    || String.valueOf(form.getOrDefault("tac", "")).isEmpty()) return fail("B33003", "圈存记录不存在");
            load.put("tac", form.get("tac"));
            load.getJSONArray("orders").forEach(no -> orders.get(no).put("written", true));
            return signedOk(new JSONObject().fluentPut("mainMessageId", form.get("mainMessageId")));
        });
        TABLE.put(ApiConfig.HCE_ISSUER_IDS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("hceIssuers"))));
    }

    // Real-name authentication: a user's application ("auth": the submitted form, status 0 pending, 1 approved,
    // 2 rejected; none: -1) and the photos uploaded for it ("authImgs": name -> bytes as ISO-8859-1 text).
    static final String[] AUTH_PHOTOS = {"身份证正面", "身份证反面", "手持身份证"};

    /** The operator's review of a user's application. */
    public static void review(String userNo, boolean approved) {
        users.get(userNo).getJSONObject("auth").put("status", approved ? 1 : 2);
    }

    /** 3DES with the key the app computes (AppUtils.getSignatureHash). */
    static String sealed(String text) throws Exception {
        return TripleDesUtil.encrypt(text, AppUtils.getSignatureHash(x.app()));
    }

    static {
        TABLE.put(ApiConfig.AUTH_ISSUER_IDS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("authCities"))));
        TABLE.put(ApiConfig.QUERY_AUTH_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userID"))), auth = user == null ? null : user.getJSONObject("auth");
            if (user == null) return session();
            if (auth == null) return ok(new JSONObject().fluentPut("AUTHSTATUS", -1));
            return ok(new JSONObject().fluentPut("AUTHSTATUS", auth.get("status")).fluentPut("CITYID", auth.get("cityID"))
                    .fluentPut("IMG1", auth.get("img1")).fluentPut("IMG2", auth.get("img2")).fluentPut("IMG3", auth.get("img3"))
                    .fluentPut("IDCARD", sealed(auth.getString("idCard"))).fluentPut("IDNAME", sealed(auth.getString("idName")))
                    .fluentPut("PHONENUM", sealed(user.getString("phoneNo"))));
        });
        TABLE.put(ApiConfig.UPLOAD_AUTH_IMG_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userID")));
            String type = form.get("archivesCode"), img = form.get("imgFile"), name = UUID.randomUUID() + ".jpg";
            if (user == null) return session();
            if (!Arrays.asList("1", "2", "3").contains(type) || img == null || img.isEmpty()) return fail("B31001", "图片上传失败");
            ((JSONObject) user.computeIfAbsent("authImgs", k -> new JSONObject())).put(name, img);
            return ok(new JSONObject().fluentPut("IMG" + type, name));
        });
        TABLE.put(ApiConfig.REAL_AUTH_IMG_URL, form -> {
            JSONObject user = byToken(form.get("token")), imgs = user == null ? null : user.getJSONObject("authImgs");
            String img = imgs == null ? null : imgs.getString(form.get("imgName"));
            return img == null ? fail("B31002", "图片不存在") : img.getBytes(ISO_8859_1);
        });
        TABLE.put(ApiConfig.REAL_NAME_AUTH_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userID")));
            if (user == null) return session();
            JSONObject auth = user.getJSONObject("auth"), imgs = user.getJSONObject("authImgs");
            if (auth != null && auth.getIntValue("status") != 2) return fail("B31003", "实名资料已提交，请勿重复提交");
            for (int i = 1; i <= 3; i++)
                if (imgs == null || !imgs.containsKey(form.get("img" + i))) return fail("B31004", "请上传" + AUTH_PHOTOS[i - 1] + "照片");
            if (!String.valueOf(form.get("idCard")).matches("\\d{17}[\\dX]")) return fail("B31005", "身份证号格式不正确");
            if (seed.getJSONArray("authCities").stream().noneMatch(c -> ((JSONObject) c).get("ID").equals(form.get("cityID"))))
                return fail("B31006", "该地市暂不受理实名认证");
            user.put("auth", new JSONObject(new HashMap<>(form)).fluentPut("status", 0)
                    .fluentPut("idName", new String(Base64.getDecoder().decode(form.get("idName")), UTF_8)));
            return ok(new JSONObject());
        });
    }
}
