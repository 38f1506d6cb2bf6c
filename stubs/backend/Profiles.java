import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: profiles, avatars, feedback, sign-in and the activity centre.
 * <p>
 * Sign-in dates are kept per user as "yyyy-MM-dd" strings in sign_dates. A sign-in gives 5 points,
 * or 10 a day from the 7th day in a row until the streak breaks. The avatar and feedback uploads are multipart/form-data bodies,
 * parsed here as a server would: a body that does not end with its closing delimiter is refused,
 * and whatever follows the closing delimiter is not a part.
 */
final class Profiles {

    /** While true the activity centre's server cannot be reached: its connections close unanswered. */
    private static boolean activitiesDown;

    private Profiles() {
    }

    static void register() {
        Backend.onReset(() -> activitiesDown = false);

        // The avatar: parts uid and imagefile. The picture is kept under a new path, which becomes the
        // user's image_url.
        Backend.route("POST", "/v2/image", c -> {
            Map<String, Object> user = c.user();
            List<Object[]> parts = parts(c);
            if (parts == null) {
                return Backend.reply(10001, "请求格式错误", null);
            }
            byte[] uid = part(parts, "uid");
            byte[] image = part(parts, "imagefile");
            if (uid == null || !new String(uid, StandardCharsets.UTF_8).trim().equals(String.valueOf(user.get("uid")))) {
                return Backend.reply(10903, "不能修改别人的头像", null);
            }
            if (image == null || image.length == 0) {
                return Backend.reply(10001, "请选择头像图片", null);
            }
            String path = "/headimage/" + user.get("uid") + "-" + Backend.newId() + ".jpg";
            Backend.files.put(path, image);
            String url = "http://static.readerapp.example" + path;
            user.put("image_url", url);
            return Backend.ok(url);
        });

        // Feedback: parts type (0-3), content and up to three imagefiles[].
        Backend.route("POST", "/v2/users/feedback", c -> {
            Map<String, Object> user = c.user();
            List<Object[]> parts = parts(c);
            byte[] type = parts == null ? null : part(parts, "type");
            byte[] content = parts == null ? null : part(parts, "content");
            if (type == null || content == null || !new String(type, StandardCharsets.UTF_8).trim().matches("[0-3]")
                    || new String(content, StandardCharsets.UTF_8).trim().isEmpty()) {
                return Backend.reply(10001, "请求格式错误", null);
            }
            long id = Backend.newId();
            List<Object> images = new ArrayList<>();
            for (Object[] p : parts) {
                if (p[0].equals("imagefiles[]")) {
                    String path = "/feedback/" + id + "-" + images.size() + ".jpg";
                    Backend.files.put(path, (byte[]) p[2]);
                    images.add(path);
                }
            }
            if (images.size() > 3) {
                return Backend.reply(13201, "最多上传三张截图，请重新上传。", null);
            }
            Backend.table("feedback").add(Backend.obj("id", id, "uid", user.get("uid"),
                    "type", Long.parseLong(new String(type, StandardCharsets.UTF_8).trim()),
                    "content", new String(content, StandardCharsets.UTF_8), "images", images, "time", Backend.now()));
            return Backend.ok(null);
        });

        Backend.route("GET", "/v3/users/sign_info", c -> {
            Map<String, Object> user = c.user();
            LocalDate today = LocalDate.now();
            boolean signed = signDates(user).contains(today.toString());
            return Backend.ok(Backend.obj("score", Backend.num(user.get("score")), "status", signed ? 1 : 0,
                    "nums", inARow(user, signed ? today : today.minusDays(1)),
                    "dates", datesOf(user, today.toString().substring(0, 7))));
        });

        Backend.route("POST", "/v3/users/sign", c -> {
            Map<String, Object> user = c.user();
            String today = LocalDate.now().toString();
            List<Object> dates = signDates(user);
            if (dates.contains(today)) {
                return Backend.reply(15102, "今天已经签到过了", null);
            }
            dates.add(today);
            long nums = inARow(user, LocalDate.now());
            long signScore = nums >= 7 ? 10 : 5;
            user.put("score", Backend.num(user.get("score")) + signScore);
            List<Object> signed = new ArrayList<>();
            signed.add(today);
            return Backend.reply(15101, "签到成功", Backend.obj("score", user.get("score"), "nums", nums,
                    "sign_score", signScore, "sign_dates", signed));
        });

        Backend.route("GET", "/v3/users/sign_dates", c -> {
            Map<String, Object> user = c.user();
            String month = c.param("month");
            if (month == null || !month.matches("\\d{4}-\\d{2}")) {
                return Backend.reply(10001, "月份格式错误", null);
            }
            return Backend.ok(Backend.obj("dates", datesOf(user, month)));
        });

        Backend.route("GET", "/v3/activity", c -> {
            c.user();
            if (activitiesDown) {
                throw new Backend.Answer(0, null);
            }
            return Backend.ok(Backend.obj("activities", Json.copy(Backend.table("activities"))));
        });

        // An activity's page, as the activity's url names it.
        Backend.route("GET", "/activity/\\w+\\.html", c -> {
            for (Map<String, Object> activity : Backend.table("activities")) {
                if (String.valueOf(activity.get("url")).endsWith(c.path)) {
                    return new Backend.Raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + activity.get("title") + "</title></head><body><h1>" + activity.get("title")
                            + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                }
            }
            return new Backend.Raw("text/html; charset=utf-8", "<html><body>没有这个活动</body></html>".getBytes(StandardCharsets.UTF_8));
        });

        // Tests: a user's signed dates {"uid", "dates"}; the feedback stored last; the activity server
        // going down ({"down": true}) and coming back.
        Backend.route("POST", "/test/sign_dates", c -> {
            Map<String, Object> body = c.json();
            Backend.userById(Backend.num(body.get("uid"))).put("sign_dates", body.get("dates"));
            return Backend.ok(null);
        });
        Backend.route("GET", "/test/feedback", c -> {
            List<Map<String, Object>> feedback = Backend.table("feedback");
            return feedback.isEmpty() ? Backend.reply(404, "没有反馈", null) : Backend.ok(Json.copy(feedback.get(feedback.size() - 1)));
        });
        Backend.route("POST", "/test/activity_down", c -> {
            activitiesDown = Boolean.TRUE.equals(c.json().get("down"));
            return Backend.ok(null);
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Object> signDates(Map<String, Object> user) {
        return (List<Object>) user.computeIfAbsent("sign_dates", k -> new ArrayList<>());
    }

    /** Days signed in a row up to and including the given day. */
    private static long inARow(Map<String, Object> user, LocalDate last) {
        long nums = 0;
        while (signDates(user).contains(last.minusDays(nums).toString())) {
            nums++;
        }
        return nums;
    }

    /** The user's signed dates in a month "yyyy-MM", in order. */
    private static List<Object> datesOf(Map<String, Object> user, String month) {
        List<Object> dates = new ArrayList<>();
        for (Object date : signDates(user)) {
            if (String.valueOf(date).startsWith(month + "-")) {
                dates.add(date);
            }
        }
        dates.sort(null);
        return dates;
    }

    /**
     * The parts of a multipart/form-data body as {name, filename, bytes}, in order; null when the
     * body is not one (no boundary, a part without its headers, or no closing delimiter).
     */
    private static List<Object[]> parts(Backend.Call c) {
        String type = c.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = c.body;
        int pos = indexOf(body, delimiter, 0);
        List<Object[]> parts = new ArrayList<>();
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) {
                return null;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            byte[] next = new byte[delimiter.length + 2];
            next[0] = '\r';
            next[1] = '\n';
            System.arraycopy(delimiter, 0, next, 2, delimiter.length);
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                return null;
            }
            byte[] value = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            parts.add(new Object[]{attribute(headers, "name"), attribute(headers, "filename"), value});
            pos = end + 2;
        }
        return null;
    }

    private static byte[] part(List<Object[]> parts, String name) {
        for (Object[] p : parts) {
            if (name.equals(p[0])) {
                return (byte[]) p[2];
            }
        }
        return null;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        at += name.length() + 4;
        return headers.substring(at, headers.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
