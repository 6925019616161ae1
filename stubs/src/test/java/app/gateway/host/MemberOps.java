package app.gateway.host;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway stand-in's member ops, from the members it keeps in memory ({@link GatewayStub#accounts},
 * {@link GatewayStub#memInfo}, {@link GatewayStub#users}): mem/register (e-mail and password, or with
 * fb_yn=1 a third-party id or the cached account's re-login), mem/signout, mem/update (fields, or the
 * "Photo" file, served back at /member/photo/UserNbr), mem/chgpasswd, mem/bindMobile, mem/pwdLookup,
 * sms/getLoginCode, sms/getRegisterCode, sms/login and sms/register. No SMS or mail goes out: the codes
 * and new passwords are kept in {@link #smsCodes} and {@link #mailedPasswords} and printed for a run.
 * It starts the providers' web APIs ({@link SignInApis}) on the same server. Also the policy page (Fun=policy, op=getPolicy) that the privacy screen opens, and storage:
 * mem/getStorageInfo (the member's StorageInfo and the plans on offer, "storageItems") and
 * so/StoragePayment (without SoNbr it opens an order for a PlanId; with SoNbr it takes the payment
 * report, and only a PaymentInfo whose status is "purchased" adds the plan's space; anything else is
 * refused as unpaid). Follows: follow/addFollow, delFollow, myFollowList (the member's own follows,
 * paged from _lastTick) and the tick-paged followerNewList/OldList and followingNewList/OldList of a
 * UserNbr (newest first, {@link #FOLLOW_PAGE} rows a page, with the FollowSeqs deleted since).
 */
public final class MemberOps implements GatewayStub.Ops {

    /** mobile -> the last code sent to it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** userid -> the new password that mem/pwdLookup "mailed". */
    public final Map<String, String> mailedPasswords = new ConcurrentHashMap<>();
    /** UserNbr -> the member's photo (JPEG bytes). */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    /** userids that signed out, in order. */
    public final java.util.List<String> signouts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The storage plans on offer; "Gb" is the space each adds. */
    public final org.json.JSONArray plans = new org.json.JSONArray();
    /** userid -> StorageInfo (StorageUsed, StorageGb, expire). */
    public final Map<String, JSONObject> storage = new ConcurrentHashMap<>();
    /** SoNbr -> order (SoNbr, SoChkCode, SoAmount, PlanId, userid, paid). */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    /** Rows a follow list page holds. */
    public static final int FOLLOW_PAGE = 30;
    /** Every follow made: {FollowSeq, follower UserNbr, followed UserNbr, tick added, tick deleted (0: stands)}. */
    public final java.util.List<long[]> follows = new java.util.concurrent.CopyOnWriteArrayList<>();
    private long followTick;

    private final Random random = new Random();
    private int nextNbr = 1000;

    MemberOps(GatewayStub stub) {
        try {
            plans.put(new JSONObject().put("PlanId", "space50m").put("Space", "50 GB").put("Currency", "USD")
                    .put("Price", "0.99").put("PeriodUnit", "m").put("Gb", 50));
            plans.put(new JSONObject().put("PlanId", "space200y").put("Space", "200 GB").put("Currency", "USD")
                    .put("Price", "19.99").put("PeriodUnit", "y").put("Gb", 200));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        stub.serve("/service.php", ex -> {
            if (String.valueOf(ex.getRequestURI().getRawQuery()).contains("Fun=policy")) {
                byte[] page = "<html><body><h1>Member agreement</h1><p>The policy page of the gateway stand-in.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(page);
                }
            } else {
                stub.handle(ex);
            }
        });
        new SignInApis(stub);
        stub.serve("/member/photo/", ex -> {
            byte[] photo = photos.get(ex.getRequestURI().getPath().substring("/member/photo/".length()));
            if (photo == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, photo.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(photo);
                }
            }
            ex.close();
        });
    }

    /** The member ops that this stand-in runs. */
    public static MemberOps of(GatewayStub stub) {
        for (GatewayStub.Ops ops : stub.ops) {
            if (ops instanceof MemberOps) {
                return (MemberOps) ops;
            }
        }
        return null;
    }

    /** The code sent to this mobile number by the last getLoginCode/getRegisterCode. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    @Override
    public JSONObject answer(GatewayStub stub, String fun, String op, Map<String, String> p) throws JSONException {
        if ("sms".equals(fun)) {
            return sms(stub, op, p);
        }
        if ("so".equals(fun) && "StoragePayment".equals(op)) {
            return storagePayment(stub, p);
        }
        if ("follow".equals(fun)) {
            return follow(stub, op, p);
        }
        if (!"mem".equals(fun)) {
            return null;
        }
        String userId = p.getOrDefault("userid", "");
        switch (op) {
            case "register":
                if ("1".equals(p.get("fb_yn"))) {
                    if (userId.isEmpty()) {
                        return GatewayStub.fail("no userid");
                    }
                    if (!stub.accounts.containsKey(userId)) {
                        create(stub, userId, "", p.getOrDefault("name", userId));
                    }
                    JSONObject extra = stub.memInfo.get(userId);
                    for (String key : new String[]{"email", "gender", "birth"}) {
                        if (!p.getOrDefault(key, "").isEmpty()) {
                            extra.put(key, p.get(key));
                        }
                    }
                    if (!p.getOrDefault("photoUrl", "").isEmpty()) {
                        extra.put("photo", p.get("photoUrl"));
                    }
                    return signedIn(stub, userId);
                }
                String password = p.getOrDefault("passwd", "");
                String name = p.getOrDefault("name", "");
                if (userId.isEmpty() || password.isEmpty() || name.isEmpty()) {
                    return GatewayStub.fail("Please fill in every field");
                }
                if (stub.accounts.containsKey(userId)) {
                    return GatewayStub.fail("This account is already registered");
                }
                create(stub, userId, password, name).put("email", userId);
                return signedIn(stub, userId);
            case "signout": // the app sends it after its session is closed: the logininfo names the member
                signouts.add(String.valueOf(member(stub, p)));
                stub.push.phones.remove(p.getOrDefault("devCode", "")); // the phone gets no more pushes of the member
                return GatewayStub.ok();
            case "update": {
                String member = member(stub, p);
                if (member == null) {
                    return GatewayStub.fail("not signed in");
                }
                JSONObject extra = stub.memInfo.get(member);
                for (String key : new String[]{"birth", "gender", "public_yn", "real_name", "birth_ym"}) {
                    if (p.containsKey(key)) {
                        extra.put(key, p.get(key));
                    }
                }
                String nbr = stub.accounts.get(member)[2];
                if (p.containsKey("name")) {
                    stub.accounts.get(member)[1] = p.get("name");
                    stub.users.get(nbr)[0] = p.get("name");
                }
                if (p.containsKey("Photo")) {
                    photos.put(nbr, p.get("Photo").getBytes(StandardCharsets.ISO_8859_1));
                    String url = "http://" + stub.address() + "/member/photo/" + nbr + "?v=" + System.nanoTime();
                    extra.put("photo", url);
                    stub.users.get(nbr)[1] = url;
                }
                return GatewayStub.ok().put("meminfo", memInfo(stub, member).toString());
            }
            case "chgpasswd": {
                String[] account = stub.accounts.get(userId);
                if (account == null || !account[0].equals(p.get("oldpasswd"))) {
                    return GatewayStub.fail("The old password is wrong");
                }
                account[0] = p.getOrDefault("newpasswd", "");
                return GatewayStub.ok().put("meminfo", memInfo(stub, userId).toString());
            }
            case "bindMobile": {
                String member = member(stub, p);
                String mobile = p.getOrDefault("mobile", "");
                if (member == null) {
                    return GatewayStub.fail("not signed in");
                }
                if (!codeMatches(mobile, p.get("smscode"))) {
                    return GatewayStub.fail("The SMS code is wrong");
                }
                if (byMobile(stub, mobile) != null) {
                    return GatewayStub.fail("This mobile number is bound to another member");
                }
                stub.memInfo.get(member).put("BindMobile", mobile);
                return GatewayStub.ok().put("meminfo", memInfo(stub, member).toString());
            }
            case "getStorageInfo": {
                String member = member(stub, p);
                return member == null ? GatewayStub.fail("not signed in")
                        : GatewayStub.ok().put("StorageInfo", storage(member)).put("storageItems", plans);
            }
            case "pwdLookup": {
                String[] account = stub.accounts.get(userId);
                if (account == null || account[0].isEmpty()) {
                    return GatewayStub.fail("No such account");
                }
                account[0] = String.format("%08d", random.nextInt(100000000));
                mailedPasswords.put(userId, account[0]);
                System.out.println("== gateway stand-in: new password for " + userId + ": " + account[0]);
                return GatewayStub.ok();
            }
            default:
                return null;
        }
    }

    private JSONObject sms(GatewayStub stub, String op, Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("mobile", "");
        if (mobile.isEmpty()) {
            return GatewayStub.fail("No mobile number");
        }
        switch (op) {
            case "getLoginCode":
            case "getRegisterCode":
                if ("getLoginCode".equals(op) && byMobile(stub, mobile) == null) {
                    return GatewayStub.fail("This mobile number is not registered");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("== gateway stand-in: SMS code for " + mobile + ": " + code);
                return GatewayStub.ok();
            case "login": {
                String member = byMobile(stub, mobile);
                if (member == null || !codeMatches(mobile, p.get("smscode"))) {
                    return GatewayStub.fail("The SMS code is wrong");
                }
                return signedIn(stub, member);
            }
            case "register": {
                if (!codeMatches(mobile, p.get("smscode"))) {
                    return GatewayStub.fail("The SMS code is wrong");
                }
                if (byMobile(stub, mobile) != null || stub.accounts.containsKey(mobile)) {
                    return GatewayStub.fail("This mobile number is already registered");
                }
                create(stub, mobile, "", p.getOrDefault("name", mobile)).put("BindMobile", mobile);
                return signedIn(stub, mobile);
            }
            default:
                return null;
        }
    }

    private JSONObject storagePayment(GatewayStub stub, Map<String, String> p) throws JSONException {
        String member = member(stub, p);
        if (member == null) {
            return GatewayStub.fail("not signed in");
        }
        if (!p.containsKey("SoNbr")) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                if (plan.getString("PlanId").equals(p.get("PlanId"))) {
                    String nbr = "SO" + (orders.size() + 1);
                    JSONObject order = new JSONObject().put("SoNbr", nbr)
                            .put("SoChkCode", Integer.toHexString(random.nextInt(0x1000000)))
                            .put("SoAmount", plan.getString("Price")).put("PlanId", plan.getString("PlanId"))
                            .put("userid", member).put("paid", false);
                    orders.put(nbr, order);
                    return GatewayStub.ok().put("SoNbr", nbr).put("SoChkCode", order.getString("SoChkCode"))
                            .put("SoAmount", order.getString("SoAmount"));
                }
            }
            return GatewayStub.fail("No such plan");
        }
        JSONObject order = orders.get(p.get("SoNbr"));
        if (order == null || !member.equals(order.getString("userid"))
                || !order.getString("SoChkCode").equals(p.get("SoChkCode"))) {
            return GatewayStub.fail("No such order");
        }
        String status = "";
        try {
            status = new JSONObject(p.getOrDefault("PaymentInfo", "")).optString("status");
        } catch (JSONException notJson) {
            // an unreadable payment result is no payment
        }
        if (!"purchased".equals(status) || order.getBoolean("paid")) {
            return GatewayStub.fail("The order is not paid");
        }
        order.put("paid", true);
        JSONObject info = storage(member);
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("PlanId").equals(order.getString("PlanId"))) {
                info.put("StorageGb", info.getDouble("StorageGb") + plan.getInt("Gb"));
                java.time.LocalDate until = "m".equals(plan.getString("PeriodUnit"))
                        ? java.time.LocalDate.now().plusMonths(1) : java.time.LocalDate.now().plusYears(1);
                info.put("expire", until.toString());
            }
        }
        return GatewayStub.ok().put("StorageInfo", info);
    }

    /** Makes one member follow another (both UserNbrs); its FollowSeq. */
    public synchronized long follow(long follower, long followed) {
        for (long[] f : follows) {
            if (f[1] == follower && f[2] == followed && f[4] == 0) {
                return f[0];
            }
        }
        long seq = follows.size() + 1;
        follows.add(new long[]{seq, follower, followed, ++followTick, 0});
        return seq;
    }

    /** mem/userInfo's counts of the follows: the user's followers and the users the user follows. */
    void count(String user, JSONObject into) throws JSONException {
        int followers = 0, following = 0;
        for (long[] f : follows) {
            followers += f[4] == 0 && String.valueOf(f[2]).equals(user) ? 1 : 0;
            following += f[4] == 0 && String.valueOf(f[1]).equals(user) ? 1 : 0;
        }
        into.put("FollowerCnt", followers).put("FollowingCnt", following);
    }

    private synchronized JSONObject follow(GatewayStub stub, String op, Map<String, String> p) throws JSONException {
        String member = member(stub, p);
        long me = member == null ? 0 : Long.parseLong(stub.accounts.get(member)[2]);
        switch (op) {
            case "addFollow":
                return me == 0 ? GatewayStub.fail("not signed in")
                        : GatewayStub.ok().put("FollowSeq", follow(me, Long.parseLong(p.getOrDefault("UserNbr", "0"))));
            case "delFollow":
                for (long[] f : follows) {
                    if (String.valueOf(f[0]).equals(p.get("FollowSeq")) && f[1] == me && f[4] == 0) {
                        f[4] = ++followTick;
                    }
                }
                return GatewayStub.ok();
            case "myFollowList": {
                long last = Long.parseLong(p.getOrDefault("_lastTick", "0"));
                int page = Integer.parseInt(p.getOrDefault("_page", "0"));
                int size = Math.max(1, Integer.parseInt(p.getOrDefault("_pageSize", "100")));
                org.json.JSONArray data = new org.json.JSONArray();
                org.json.JSONArray deleted = new org.json.JSONArray();
                int n = 0;
                for (long[] f : follows) {
                    if (f[1] == me && f[4] == 0 && f[3] > last && n++ / size == page) {
                        data.put(new JSONObject().put("FollowSeq", f[0]).put("UserNbr", String.valueOf(f[2])).put("added", f[3]));
                    } else if (f[1] == me && f[4] > last) {
                        deleted.put(f[0]);
                    }
                }
                return GatewayStub.ok().put("Data", data).put("Deleted", deleted)
                        .put("IsFinish", (page + 1) * size >= n ? 1 : 0).put("Tick", followTick);
            }
            default:
                break;
        }
        boolean followers = op.startsWith("follower");
        boolean newer = op.endsWith("NewList");
        if (!followers && !op.startsWith("following") || !newer && !op.endsWith("OldList")) {
            return null;
        }
        long user = Long.parseLong(p.getOrDefault("UserNbr", "0"));
        long tick = Long.parseLong(p.getOrDefault("Tick", "0"));
        java.util.List<long[]> rows = new java.util.ArrayList<>();
        org.json.JSONArray deleted = new org.json.JSONArray();
        for (long[] f : follows) {
            if (f[followers ? 2 : 1] != user) {
                continue;
            }
            if (f[4] == 0 && (newer ? f[3] > tick : f[3] < tick)) {
                rows.add(f);
            } else if (newer && f[4] > tick) {
                deleted.put(f[0]);
            }
        }
        rows.sort((a, b) -> Long.compare(b[3], a[3]));
        org.json.JSONArray data = new org.json.JSONArray();
        long min = -1;
        for (long[] f : rows.subList(0, Math.min(FOLLOW_PAGE, rows.size()))) {
            data.put(new JSONObject().put("FollowSeq", f[0]).put("UserNbr", String.valueOf(f[followers ? 1 : 2])).put("added", f[3]));
            min = f[3];
        }
        JSONObject reply = GatewayStub.ok().put("Rows", data).put("Deleted", deleted)
                .put("IsNext", rows.size() > FOLLOW_PAGE ? 1 : 0);
        if (!newer || tick == 0 || rows.size() > FOLLOW_PAGE) { // newer rows on top of a full list keep its oldest tick
            reply.put("TickMin", min == -1 ? tick : min);
        }
        return newer ? reply.put("TickMax", followTick) : reply;
    }

    /** The member's storage: 1 GB free and nothing used until a plan is bought. */
    public JSONObject storage(String userId) throws JSONException {
        JSONObject info = storage.get(userId);
        if (info == null) {
            info = new JSONObject().put("StorageUsed", "0").put("StorageGb", 1).put("expire", "2099-12-31");
            storage.put(userId, info);
        }
        return info;
    }

    /** A code is good once. */
    private boolean codeMatches(String mobile, String code) {
        return code != null && smsCodes.remove(mobile, code);
    }

    private JSONObject create(GatewayStub stub, String userId, String password, String name) throws JSONException {
        String nbr = String.valueOf(nextNbr++);
        stub.accounts.put(userId, new String[]{password, name, nbr});
        stub.users.put(nbr, new String[]{name, "", "0"});
        JSONObject extra = new JSONObject();
        stub.memInfo.put(userId, extra);
        return extra;
    }

    private static JSONObject signedIn(GatewayStub stub, String userId) throws JSONException {
        return GatewayStub.ok().put("logininfo", stub.newSession(userId)).put("meminfo", memInfo(stub, userId));
    }

    private static JSONObject memInfo(GatewayStub stub, String userId) throws JSONException {
        String[] account = stub.accounts.get(userId);
        return new JSONObject(stub.memInfo.get(userId).toString())
                .put("userid", userId).put("name", account[1]).put("UserNbr", account[2]);
    }

    /** The member a request names: its userid, else its logininfo's. */
    private static String member(GatewayStub stub, Map<String, String> p) throws JSONException {
        String userId = p.getOrDefault("userid", "");
        if (userId.isEmpty() && p.getOrDefault("logininfo", "").startsWith("{")) {
            userId = new JSONObject(p.get("logininfo")).optString("userid");
        }
        return stub.accounts.containsKey(userId) && stub.memInfo.containsKey(userId) ? userId : null;
    }

    private static String byMobile(GatewayStub stub, String mobile) throws JSONException {
        for (Map.Entry<String, JSONObject> e : stub.memInfo.entrySet()) {
            if (mobile.equals(e.getValue().optString("BindMobile"))) {
                return e.getKey();
            }
        }
        return null;
    }
}
