// Stands in for the routes of the app's operator back end: one entry per route the app calls, keyed by
// its ApiConfig URL, answered from the request's form and the state below (seed.json plus what requests make).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.payment.ApiConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    static {
        TABLE.put(ApiConfig.APP_VERSION_URL, form -> ok(seed.getJSONObject("appVersion")));
        TABLE.put(ApiConfig.AUTO_LOGIN_URL, form -> {
            JSONObject user = users.get(String.valueOf(form.get("userNo")));
            return user == null || !user.getString("loginToken").equals(form.get("loginToken")) ? session()
                    : ok(new JSONObject().fluentPut("token", user.getString("token")));
        });
    }
}
