package app.gateway.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway stand-in's live records (Fun=live): addLive stores a member's finished live (its cover
 * arrives as the file part "Image"), myLiveList pages them, newest change last, with the Tick and
 * Deleted ids that the app's incremental sync reads, and delLive removes them. Data in memory, per
 * member (the logininfo's userid).
 */
final class LiveOps implements GatewayStub.Ops {

    /** One stored live, with the tick of its last change. */
    static final class Live {
        int liveId;
        String userId;
        JSONObject data;
        long tick;
        boolean deleted;
    }

    private final List<Live> lives = new ArrayList<>();
    private long tick;

    @Override
    public JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        if (!"live".equals(fun)) {
            return null;
        }
        String info = p.getOrDefault("logininfo", "");
        if (!info.startsWith("{")) {
            return GatewayStub.fail("login required");
        }
        String userId = new JSONObject(info).optString("userid");
        synchronized (this) {
            if ("addLive".equals(op)) {
                Live live = new Live();
                live.liveId = lives.size() + 1;
                live.userId = userId;
                live.tick = ++tick;
                live.data = new JSONObject().put("liveId", live.liveId).put("name", p.getOrDefault("name", ""))
                        .put("type", Integer.parseInt(p.getOrDefault("type", "0")))
                        .put("duration", Long.parseLong(p.getOrDefault("duration", "0")))
                        .put("added", p.getOrDefault("added", "")).put("liveUrl", p.getOrDefault("liveUrl", ""))
                        .put("Image", !p.getOrDefault("Image", "").isEmpty()
                                ? "http://" + stub.address() + "/live/cover/" + live.liveId + ".jpg" : "");
                lives.add(live);
                return GatewayStub.ok().put("liveId", live.liveId);
            }
            if ("delLive".equals(op)) {
                for (String id : p.getOrDefault("liveId", "").split(",")) {
                    for (Live live : lives) {
                        if (live.userId.equals(userId) && String.valueOf(live.liveId).equals(id.trim()) && !live.deleted) {
                            live.deleted = true;
                            live.tick = ++tick;
                        }
                    }
                }
                return GatewayStub.ok();
            }
            if ("myLiveList".equals(op)) {
                long lastTick = Long.parseLong(p.getOrDefault("_lastTick", "0"));
                int page = Integer.parseInt(p.getOrDefault("_page", "0"));
                int size = Math.max(1, Integer.parseInt(p.getOrDefault("_pageSize", "10")));
                List<Live> changed = new ArrayList<>();
                for (Live live : lives) {
                    if (live.userId.equals(userId) && live.tick > lastTick && !(live.deleted && lastTick == 0)) {
                        changed.add(live);
                    }
                }
                JSONArray data = new JSONArray();
                JSONArray deleted = new JSONArray();
                for (int i = page * size; i < Math.min(changed.size(), (page + 1) * size); i++) {
                    Live live = changed.get(i);
                    if (live.deleted) {
                        deleted.put(live.liveId);
                    } else {
                        data.put(live.data);
                    }
                }
                boolean finished = (page + 1) * size >= changed.size();
                return GatewayStub.ok().put("Data", data).put("Deleted", deleted).put("Tick", tick)
                        .put("IsFinish", finished ? 1 : 0);
            }
        }
        return null;
    }
}
