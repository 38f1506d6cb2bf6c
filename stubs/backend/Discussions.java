import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: discussions, questions, replies and follows.
 * <p>
 * A row of "discussions" is a discussion (status 10, on a page of a book) or a question (status 1,
 * asked of the users in "asked"); its "replies" are {uid, content, time}. A user's "follows" lists
 * the uids they follow.
 */
final class Discussions {

    private Discussions() {
    }

    static void register() {
        // The feed of the signed-in user, newest first: older than `time` when time > 0, at most `count`.
        Backend.route("GET", "/v2/users/about", c -> {
            Map<String, Object> user = c.user();
            long time = c.param("time") == null ? 0 : Backend.num(c.param("time"));
            int count = c.param("count") == null ? 10 : (int) Backend.num(c.param("count"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : Backend.table("discussions")) {
                if (concerns(user, row) && (time <= 0 || Backend.num(row.get("time")) < time)) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> a.get("time").equals(b.get("time"))
                    ? Long.compare(Backend.num(b.get("dis_id")), Backend.num(a.get("dis_id")))
                    : Long.compare(Backend.num(b.get("time")), Backend.num(a.get("time"))));
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> row : rows.subList(0, Math.min(count, rows.size()))) {
                Map<String, Object> author = Backend.userById(Backend.num(row.get("uid")));
                Map<String, Object> book = Backend.find("books", "book_id", row.get("book_id"));
                data.add(Backend.obj("dis_id", row.get("dis_id"), "status", row.get("status"),
                        "time", row.get("time"), "content", row.get("content"), "uid", row.get("uid"),
                        "name", name(author), "image_url", image(author),
                        "reply_count", ((List<?>) row.get("replies")).size(),
                        "book_name", book == null ? "" : book.get("name")));
            }
            return Backend.ok(data);
        });

        // A thread: its first post, then its replies, from `offset`, at most `limit`.
        Backend.route("GET", "/v2/users/about/(\\d+)", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> row = Backend.find("discussions", "dis_id", c.group(1));
            if (row == null) {
                return Backend.reply(11601, "未找到对应的讨论。", null);
            }
            List<Object> posts = new ArrayList<>();
            posts.add(post(user, row));
            for (Object reply : (List<?>) row.get("replies")) {
                posts.add(post(user, cast(reply)));
            }
            int offset = c.param("offset") == null ? 0 : (int) Backend.num(c.param("offset"));
            int limit = c.param("limit") == null ? 10 : (int) Backend.num(c.param("limit"));
            if (offset >= posts.size()) {
                return Backend.reply(-2, "已经是最后一条了", null);
            }
            return Backend.ok(Backend.obj("discuss_detail",
                    posts.subList(offset, Math.min(offset + limit, posts.size()))));
        });

        // A student's reply to a thread: {uid, content}.
        Backend.route("POST", "/v2/stureply/(\\d+)", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> row = Backend.find("discussions", "dis_id", c.group(1));
            if (row == null) {
                return Backend.reply(11601, "未找到对应的讨论。", null);
            }
            if (!Accounts.complete(user)) {
                return Backend.reply(11602, "对不起,您的信息不完整,请补充完整后再参与讨论。", null);
            }
            String content = text(c.json().get("content"));
            if (content.isEmpty()) {
                return Backend.reply(11603, "回复内容不能为空", null);
            }
            Map<String, Object> reply = Backend.obj("uid", user.get("uid"), "content", content, "time", Backend.now());
            replies(row).add(reply);
            return Backend.ok(post(user, reply));
        });

        // A new discussion on a page: {uid, book_id, page_id, content} or {uid, pcode, content}.
        Backend.route("POST", "/v2/thread", c -> {
            Map<String, Object> user = c.user();
            if (!Accounts.complete(user)) {
                return Backend.reply(11502, "对不起,您的信息不完整,请补充完整后再发起讨论。", null);
            }
            Map<String, Object> body = c.json();
            Map<String, Object> page = body.get("pcode") != null ? Backend.find("pages", "pcode", body.get("pcode"))
                    : Backend.find("pages", "page_id", body.get("page_id"));
            if (page == null || (body.get("pcode") == null
                    && !String.valueOf(page.get("book_id")).equals(String.valueOf(body.get("book_id"))))) {
                return Backend.reply(11501, "未找到对应的页面", null);
            }
            String content = text(body.get("content"));
            if (content.isEmpty()) {
                return Backend.reply(11503, "讨论内容不能为空", null);
            }
            Map<String, Object> row = Backend.obj("dis_id", Backend.newId(), "book_id", page.get("book_id"),
                    "page_id", page.get("page_id"), "uid", user.get("uid"), "status", 10L, "is_top", 0L,
                    "time", Backend.now(), "content", content, "asked", new ArrayList<>(), "replies", new ArrayList<>());
            Backend.table("discussions").add(row);
            return Backend.ok(Backend.obj("dis_id", row.get("dis_id")));
        });

        // The people a user follows.
        Backend.route("GET", "/v2/followlist", c -> {
            c.user();
            Map<String, Object> owner = c.param("uid") == null ? null : Backend.userById(Backend.num(c.param("uid")));
            if (owner == null) {
                return Backend.reply(10002, "用户不存在", null);
            }
            List<Object> data = new ArrayList<>();
            for (Object id : (List<?>) owner.get("follows")) {
                Map<String, Object> followed = Backend.userById(Backend.num(id));
                String info = followed.get("school") + " " + (Backend.num(followed.get("role")) == 1
                        ? followed.get("course") : followed.get("department"));
                data.add(Backend.obj("follow_id", followed.get("uid"), "name", name(followed),
                        "info", info.trim(), "image_url", image(followed), "role", followed.get("role")));
            }
            return Backend.ok(data);
        });

        // A question asked of some people: {asked: "id,id", content}.
        Backend.route("POST", "/v2/question", c -> {
            Map<String, Object> user = c.user();
            if (!Accounts.complete(user)) {
                return Backend.reply(12201, "对不起,您的信息不完整,请补充完整后再发起提问。", null);
            }
            Map<String, Object> body = c.json();
            List<Object> asked = new ArrayList<>();
            for (String id : text(body.get("asked")).split(",")) {
                if (!id.trim().matches("\\d+") || Backend.userById(Backend.num(id)) == null) {
                    return Backend.reply(12202, "提问对象不存在", null);
                }
                asked.add(Backend.num(id));
            }
            String content = text(body.get("content"));
            if (content.isEmpty()) {
                return Backend.reply(12203, "问题内容不能为空", null);
            }
            Map<String, Object> row = Backend.obj("dis_id", Backend.newId(), "book_id", null, "page_id", null,
                    "uid", user.get("uid"), "status", 1L, "is_top", 0L, "time", Backend.now(), "content", content,
                    "asked", asked, "replies", new ArrayList<>());
            Backend.table("discussions").add(row);
            return Backend.ok(Backend.obj("dis_id", row.get("dis_id")));
        });

        // Follow a teacher or a schoolmate: {uid, follow_id}.
        Backend.route("POST", "/v2/followed", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> body = c.json();
            Map<String, Object> followed = body.get("follow_id") == null ? null
                    : Backend.userById(Backend.num(body.get("follow_id")));
            if (followed == null) {
                return Backend.reply(12402, "该用户不存在", null);
            }
            if (followed == user) {
                return Backend.reply(12403, "不能关注自己", null);
            }
            @SuppressWarnings("unchecked")
            List<Object> follows = (List<Object>) user.get("follows");
            for (Object id : follows) {
                if (Backend.num(id) == Backend.num(followed.get("uid"))) {
                    return Backend.reply(12401, "您已关注该用户", null);
                }
            }
            follows.add(followed.get("uid"));
            return Backend.ok(null);
        });
    }

    /** On a book of the user's shelf, their own, or asked of them. */
    private static boolean concerns(Map<String, Object> user, Map<String, Object> row) {
        if (String.valueOf(row.get("uid")).equals(String.valueOf(user.get("uid")))) {
            return true;
        }
        for (Object id : (List<?>) row.get("asked")) {
            if (Backend.num(id) == Backend.num(user.get("uid"))) {
                return true;
            }
        }
        for (Map<String, Object> shelved : Backend.where("shelf", "uid", user.get("uid"))) {
            if (row.get("book_id") != null && String.valueOf(shelved.get("book_id")).equals(String.valueOf(row.get("book_id")))) {
                return true;
            }
        }
        return false;
    }

    /** A post of a thread as the reader sees it: role 1 a teacher, 2 a student they follow, else 0. */
    private static Map<String, Object> post(Map<String, Object> reader, Map<String, Object> post) {
        Map<String, Object> author = Backend.userById(Backend.num(post.get("uid")));
        long role = Backend.num(author.get("role")) == 1 ? 1 : 0;
        for (Object id : (List<?>) reader.get("follows")) {
            if (role == 0 && Backend.num(id) == Backend.num(author.get("uid"))) {
                role = 2;
            }
        }
        return Backend.obj("role", role, "uid", author.get("uid"), "name", name(author), "image_url", image(author),
                "content", post.get("content"), "time", post.get("time"));
    }

    private static String name(Map<String, Object> user) {
        return text(user.get("realname")).isEmpty() ? text(user.get("nickname")) : text(user.get("realname"));
    }

    private static Object image(Map<String, Object> user) {
        return text(user.get("image_url")).isEmpty() ? null : user.get("image_url");
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> replies(Map<String, Object> row) {
        return (List<Object>) row.get("replies");
    }
}
