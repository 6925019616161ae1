package app.gateway.host;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's brand op: brand/gwappUrl answers the addresses of the brand's app page (simplified
 * Chinese, traditional Chinese, any other language), which a run or test sets.
 */
public final class BrandOps implements GatewayStub.Ops {
    public volatile String simplifiedUrl = "";
    public volatile String traditionalUrl = "";
    public volatile String defaultUrl = "";

    @Override
    public JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        if (!"brand".equals(fun) || !"gwappUrl".equals(op)) {
            return null;
        }
        return new JSONObject().put("RetCode", 1).put("url_s", simplifiedUrl).put("url_t", traditionalUrl)
                .put("url_def", defaultUrl);
    }
}
