package app.gateway.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's push ops, from data kept in memory: apn/register (a push client registers its id and
 * gets a salt) and msg/msglist (the signed-in member's messages newer than the client's tick, with
 * the newest tick). A run or test adds a member's messages with {@link #post}; {@link #push} also
 * pushes the message, as the app's server does, to the phone the member is signed in on (through the
 * push broker, when one runs), whose push client then fetches it.
 */
public final class PushOps implements GatewayStub.Ops {
    /** The push client id that {@link GatewayStub#pointApp()} gives the phone: its queue at the broker. */
    public static final String CLIENT_ID = "stub-push-client";
    /** devCode -> the UserNbr of the member whose signed request came last from that phone. */
    public final Map<String, String> phones = new java.util.concurrent.ConcurrentHashMap<>();
    /** Messages in the order posted: UserNbr, tick, message. */
    private final List<Object[]> messages = new ArrayList<>();
    /** Registration ids registered so far. */
    public final List<String> registered = new java.util.concurrent.CopyOnWriteArrayList<>();
    private long tick;

    /** Adds a message ("T", "alert", ...) for the member of this UserNbr. */
    public synchronized void post(String userNbr, JSONObject message) {
        messages.add(new Object[]{userNbr, ++tick, message});
    }

    /** Posts the message for the member and pushes it to the phone the member is signed in on. */
    public void push(String userNbr, JSONObject message) {
        post(userNbr, message);
        if (phones.containsValue(userNbr) && app.push.host.PushBroker.running()) {
            try {
                app.push.host.PushBroker.publish(CLIENT_ID, "{\"content\":{\"msg\":\"" + tick + "\"}}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        if ("apn".equals(fun) && "register".equals(op)) {
            registered.add(p.getOrDefault("regid", ""));
            return new JSONObject().put("RetCode", 1).put("Salt", Long.toHexString(Double.doubleToLongBits(Math.random())));
        }
        if (!"msg".equals(fun) || !"msglist".equals(op)) {
            return null;
        }
        String member = member(stub, p.get("logininfo"));
        long since = p.getOrDefault("tick", "").isEmpty() ? 0 : Long.parseLong(p.get("tick"));
        JSONArray content = new JSONArray();
        for (Object[] m : messages) {
            if (m[0].equals(member) && (Long) m[1] > since) {
                content.put(m[2]);
            }
        }
        return new JSONObject().put("RetCode", 1).put("Content", content).put("tick", String.valueOf(tick));
    }

    /** The UserNbr of the account whose logininfo the request carries ("" when none). */
    private static String member(GatewayStub stub, String logininfo) {
        try {
            String[] account = stub.accounts.get(new JSONObject(logininfo).optString("userid"));
            return account == null ? "" : account[2];
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }
}
