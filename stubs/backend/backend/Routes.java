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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    static void reset() throws Exception {
        try (InputStream in = Routes.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
        users.clear();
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
        TABLE.put(ApiConfig.AUTO_LOGIN_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userNo")));
            return user == null || !user.getString("loginToken").equals(form.get("loginToken")) ? session()
                    : ok(new JSONObject().fluentPut("token", user.getString("token")));
        });
    }
}
