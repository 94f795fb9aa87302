// Stands in for the routes of the app's operator back end: one entry per route the app calls, keyed by
// its ApiConfig URL, answered from the request's form and the state below (seed.json plus what requests make).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static backend.Backend.fail;
import static backend.Backend.ok;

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
        pushes.clear();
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

    /** The operator's side of an order (a merchant's sale, a refund, a recharge...): kept, and pushed to the user's device. */
    public static String order(String userNo, String ordType, String merchant, String payment, boolean paid) {
        String no = String.format("%s%04d", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), orders.size() + 1);
        orders.put(no, new JSONObject().fluentPut("platformNo", no).fluentPut("userNo", userNo).fluentPut("ordType", ordType)
                .fluentPut("ordName", ORDER_NAMES[Integer.parseInt(ordType) - 1]).fluentPut("merchantName", merchant)
                .fluentPut("payMent", new BigDecimal(payment)).fluentPut("paid", paid).fluentPut("crtDateTime", no.substring(0, 14)));
        String cid = users.get(userNo).getString("cid");
        if (cid != null)
            pushes.add(new String[]{cid, new JSONObject().fluentPut("plNo", no).fluentPut("ordType", ordType).toJSONString()});
        return no;
    }

    static final String[] ORDER_NAMES = {"消费订单", "退款订单", "充值订单", "提现订单"};

    static JSONObject notice(JSONObject o) {
        JSONObject content = new JSONObject().fluentPut("PLNO", o.get("platformNo")).fluentPut("ORDNAME", o.get("ordName"))
                .fluentPut("PAYMENT", o.get("payMent")).fluentPut("ORDTYPE", o.get("ordType"))
                .fluentPut("DTIME", o.get("crtDateTime")).fluentPut("TYPE", o.getBoolean("paid") ? "2" : "1")
                .fluentPut("ACCNAME", o.get("merchantName"));
        return new JSONObject().fluentPut("platformNo", o.get("platformNo")).fluentPut("ordType", o.get("ordType"))
                .fluentPut("notifyText", o.get("ordName")).fluentPut("notifyContent", content.toJSONString());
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

    static {
        TABLE.put(IMAGE_URL, form -> image(form.get("c")));
        TABLE.put(ApiConfig.LOADING_IMAGE_URL, form ->
                ok(new JSONObject().fluentPut("startImg", seed.getJSONObject("startImgs").getString(form.get("area")))));
        TABLE.put(ApiConfig.QUERY_ADS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("ads"))));
        TABLE.put(ApiConfig.MY_APPS_URL, form -> ok(new JSONObject().fluentPut("data", seed.getJSONArray("apps"))
                .fluentPut("newAppIDs", seed.getString("newAppIDs"))));
        TABLE.put(WEATHER_URL, form -> {
            JSONObject data = seed.getJSONObject("weather").getJSONObject(String.valueOf(form.get("citykey")));
            return new JSONObject().fluentPut("status", data == null ? 1002 : 1000).fluentPut("data", data);
        });
        TABLE.put(ApiConfig.APP_VERSION_URL, form -> ok(seed.getJSONObject("appVersion")));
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
            if (user == null || !user.getString("loginToken").equals(form.get("loginToken"))) return session();
            user.put("cid", form.get("cid"));
            return ok(new JSONObject().fluentPut("token", user.getString("token")));
        });
    }
}
