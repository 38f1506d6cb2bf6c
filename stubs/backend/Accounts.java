import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Backend stand-in: versions, captchas, SMS codes (the SMS gateway only records the code it would
 * send, for the tests to read), registration, login with one session per user, user info and
 * passwords.
 */
final class Accounts {

    private static final String[] PROFILE = {"realname", "nickname", "school", "department", "profession", "s_id"};
    private static final Random random = new Random();
    /** captcha id -> the text drawn in its picture. */
    private static final Map<String, String> captchas = new HashMap<>();
    private static String lastCaptcha;
    /** The SMS codes sent: {vid, phone, code, verified}. */
    private static final List<Map<String, Object>> sms = new ArrayList<>();

    private Accounts() {
    }

    static void register() {
        Backend.onReset(() -> {
            captchas.clear();
            sms.clear();
        });

        Backend.route("GET", "/v2/users/version", c -> Backend.ok(Json.copy(Backend.db.get("version"))));

        Backend.route("POST", "/test/version", c -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> version = (Map<String, Object>) Backend.db.get("version");
            version.putAll(c.json());
            return Backend.ok(null);
        });

        // The update file: whatever it holds, it is not a package signed with the app's key.
        Backend.route("GET", "/apk/.+", c -> new Backend.Raw("application/vnd.android.package-archive",
                ("update for " + c.path).getBytes(StandardCharsets.UTF_8)));

        Backend.route("GET", "/v3/users/info/(\\d+)", c -> {
            c.user();
            Map<String, Object> user = Backend.userById(Long.parseLong(c.group(1)));
            if (user == null) {
                return Backend.reply(10002, "用户不存在", null);
            }
            return Backend.ok(profile(user));
        });

        // The profile save: POST from the genuine-copy bind's profile screen, PATCH from the Me tab's.
        Backend.Route saveProfile = c -> {
            Map<String, Object> user = c.user();
            if (!String.valueOf(user.get("uid")).equals(c.group(1))) {
                return Backend.reply(10903, "不能修改别人的信息", null);
            }
            Map<String, Object> body = c.json();
            if (!complete(body)) {
                return Backend.reply(10902, "用户信息不完整,请修改后重新提交。", null);
            }
            for (String key : PROFILE) {
                user.put(key, String.valueOf(body.get(key)).trim());
            }
            return Backend.ok(null);
        };
        Backend.route("POST", "/v2/users/(\\d+)", saveProfile);
        Backend.route("PATCH", "/v2/users/(\\d+)", saveProfile);

        Backend.route("GET", "/v2/users/captcha", c -> {
            String id = String.valueOf(Backend.newId());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                text.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            }
            captchas.put(id, text.toString());
            lastCaptcha = id;
            String path = "/captcha/" + id + ".png";
            Backend.files.put(path, Backend.picture(path, 120, 40, text.toString()));
            return Backend.ok(Backend.obj("id", Long.parseLong(id), "url", "http://static.readerapp.example" + path));
        });

        Backend.route("GET", "/v2/users/phone", c -> {
            String phone = c.param("phone");
            if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
                return Backend.reply(12801, "手机号码错误，请输入正确手机号。", null);
            }
            String drawn = captchas.remove(String.valueOf(c.param("cid")));
            if (drawn == null || !drawn.equalsIgnoreCase(String.valueOf(c.param("captcha")))) {
                return Backend.reply(10601, "附加码错误，请重新获取。", null);
            }
            if (Backend.find("users", "phone", phone) != null) {
                return Backend.reply(10602, "该手机号已经注册，请直接登录。", null);
            }
            return Backend.ok(Backend.obj("vid", sendSms(phone).get("vid")));
        });

        Backend.route("POST", "/v3/users", c -> {
            Map<String, Object> body = c.json();
            Map<String, Object> code = verify(String.valueOf(body.get("phone")), body.get("vid"), body.get("vcode"));
            if (code == null) {
                return Backend.reply(10603, "短信验证码错误，请重新输入。", null);
            }
            String password = String.valueOf(body.get("password"));
            if (password.length() < 6) {
                return Backend.reply(13001, "密码格式错误，请输入六位以上数字、字母、符号组合。", null);
            }
            if (Backend.find("users", "phone", body.get("phone")) != null) {
                return Backend.reply(10602, "该手机号已经注册，请直接登录。", null);
            }
            Map<String, Object> user = Backend.obj("uid", Backend.newId(), "phone", body.get("phone"),
                    "password", password, "role", 0L, "realname", "", "nickname", "", "school", "",
                    "department", "", "profession", "", "s_id", "", "image_url", "", "integral_name", "学童",
                    "score", 0L, "follows", new ArrayList<>(), "sign_dates", new ArrayList<>());
            Backend.table("users").add(user);
            return Backend.ok(Backend.obj("access_token", signIn(user), "uid", user.get("uid")));
        });

        Backend.route("POST", "/v2/users/login", c -> {
            Map<String, Object> body = c.json();
            Map<String, Object> user = Backend.find("users", "phone", body.get("phone"));
            if (user == null || !user.get("password").equals(body.get("password"))) {
                return Backend.reply(10201, "手机号或密码错误", null);
            }
            return Backend.ok(Backend.obj("access_token", signIn(user), "uid", user.get("uid")));
        });

        Backend.route("GET", "/v2/users/vcode", c -> {
            String phone = c.param("phone");
            if (phone == null || !phone.matches("1[3-9]\\d{9}")) {
                return Backend.reply(12801, "手机号码错误，请输入正确手机号。", null);
            }
            if (Backend.find("users", "phone", phone) == null) {
                return Backend.reply(12802, "该手机号还未注册过，请先注册。", null);
            }
            return Backend.ok(Backend.obj("vid", sendSms(phone).get("vid")));
        });

        Backend.route("POST", "/v2/users/verify", c -> {
            Map<String, Object> body = c.json();
            Map<String, Object> code = verify(String.valueOf(body.get("phone")), body.get("vid"), body.get("vcode"));
            if (code == null) {
                return Backend.reply(12901, "验证码错误，请重新验证。", null);
            }
            code.put("verified", true);
            return Backend.ok(null);
        });

        Backend.route("POST", "/v2/users/findpw", c -> {
            Map<String, Object> body = c.json();
            Map<String, Object> code = null;
            for (Map<String, Object> sent : sms) {
                if (String.valueOf(sent.get("vid")).equals(String.valueOf(body.get("vid")))
                        && sent.get("phone").equals(body.get("phone")) && Boolean.TRUE.equals(sent.get("verified"))) {
                    code = sent;
                }
            }
            if (code == null) {
                return Backend.reply(12901, "验证码错误，请重新验证。", null);
            }
            String password = String.valueOf(body.get("password"));
            if (password.length() < 6) {
                return Backend.reply(13001, "密码格式错误，请输入六位以上数字、字母、符号组合。", null);
            }
            Backend.find("users", "phone", body.get("phone")).put("password", password);
            sms.remove(code);
            return Backend.ok(null);
        });

        Backend.route("POST", "/v2/users/updatepw", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> body = c.json();
            if (!user.get("password").equals(body.get("old_password"))) {
                return Backend.reply(12701, "旧密码输入错误，请重新输入。", null);
            }
            String password = String.valueOf(body.get("new_password"));
            if (password.length() < 6) {
                return Backend.reply(12702, "密码格式错误，请输入六位以上数字、字母、符号组合。", null);
            }
            user.put("password", password);
            return Backend.ok(null);
        });

        // The text of the captcha drawn last, which a person would read off its picture.
        Backend.route("GET", "/test/captcha", c -> Backend.ok(captchas.get(lastCaptcha)));

        Backend.route("GET", "/test/sms", c -> {
            for (int i = sms.size() - 1; i >= 0; i--) {
                if (sms.get(i).get("phone").equals(c.param("phone"))) {
                    return Backend.ok(Json.copy(sms.get(i)));
                }
            }
            return Backend.reply(404, "没有发给这个号码的短信", null);
        });
    }

    /** Whether a profile holds everything binding and posting need (a teacher has no student number). */
    static boolean complete(Map<String, Object> profile) {
        for (String key : PROFILE) {
            Object value = profile.get(key);
            if ((value == null || String.valueOf(value).trim().isEmpty())
                    && !(key.equals("s_id") && Long.valueOf(1).equals(profile.get("role")))) {
                return false;
            }
        }
        return true;
    }

    /** The profile fields the app reads for a user. */
    static Map<String, Object> profile(Map<String, Object> user) {
        Map<String, Object> data = Backend.obj();
        for (String key : new String[]{"realname", "department", "s_id", "nickname", "profession", "school",
                "integral_name", "image_url"}) {
            data.put(key, user.get(key) == null ? "" : user.get(key));
        }
        return data;
    }

    /** A new session: the user's previous token now answers 10004. */
    private static String signIn(Map<String, Object> user) {
        Object old = user.get("token");
        if (old != null) {
            Backend.tokens.remove(old);
            Backend.revoked.put((String) old, user.get("uid"));
        }
        String token = "t" + Backend.newId() + Long.toHexString(random.nextLong());
        user.put("token", token);
        Backend.tokens.put(token, user.get("uid"));
        return token;
    }

    private static Map<String, Object> sendSms(String phone) {
        Map<String, Object> sent = Backend.obj("vid", Backend.newId(), "phone", phone,
                "code", String.format("%06d", random.nextInt(1000000)), "verified", false);
        sms.add(sent);
        return sent;
    }

    private static Map<String, Object> verify(String phone, Object vid, Object vcode) {
        for (Map<String, Object> sent : sms) {
            if (String.valueOf(sent.get("vid")).equals(String.valueOf(vid)) && sent.get("phone").equals(phone)
                    && sent.get("code").equals(String.valueOf(vcode))) {
                return sent;
            }
        }
        return null;
    }
}
