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
 * Also the policy page (Fun=policy, op=getPolicy) that the privacy screen opens.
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

    private final Random random = new Random();
    private int nextNbr = 1000;

    MemberOps(GatewayStub stub) {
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

    /** A code is good once. */
    private boolean codeMatches(String mobile, String code) {
        return code != null && smsCodes.remove(mobile, code);
    }

    private JSONObject create(GatewayStub stub, String userId, String password, String name) throws JSONException {
        String nbr = String.valueOf(nextNbr++);
        stub.accounts.put(userId, new String[]{password, name, nbr});
        stub.users.put(nbr, new String[]{name, "", "0", "0", "0", "0", "0"});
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
