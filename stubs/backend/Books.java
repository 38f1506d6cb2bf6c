import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: bookshelf, book details, directories, pages, resources and teachers.
 */
final class Books {

    private Books() {
    }

    static void register() {
        // The signed-in user's shelf; the badge counts resources and discussions of the book that
        // are newer than the user's last visit.
        Backend.route("GET", "/v2/books", c -> {
            Map<String, Object> user = c.user();
            List<Object> shelf = new ArrayList<>();
            for (Map<String, Object> entry : Backend.where("shelf", "uid", user.get("uid"))) {
                Map<String, Object> book = Backend.find("books", "book_id", entry.get("book_id"));
                long lastRead = Backend.num(entry.get("last_read"));
                long newCount = 0;
                for (Map<String, Object> res : Backend.where("resources", "book_id", entry.get("book_id"))) {
                    newCount += Backend.num(res.get("created_at")) > lastRead ? 1 : 0;
                }
                for (Map<String, Object> dis : Backend.where("discussions", "book_id", entry.get("book_id"))) {
                    newCount += Backend.num(dis.get("time")) > lastRead ? 1 : 0;
                }
                shelf.add(Backend.obj("book_id", book.get("book_id"), "name", book.get("name"),
                        "last_part", entry.get("last_part"), "last_page", entry.get("last_page"),
                        "last_read", lastRead, "page_id", entry.get("page_id"), "status", entry.get("status"),
                        "is_legal", entry.get("is_legal"), "publish", book.get("publish"),
                        "is_point", newCount > 0, "new_count", newCount));
            }
            return Backend.ok(shelf);
        });

        Backend.route("GET", "/v2/books/(\\d+)", c -> {
            c.user();
            Map<String, Object> book = Backend.find("books", "book_id", c.group(1));
            if (book == null) {
                return Backend.reply(14001, "图书不存在", null);
            }
            return Backend.ok(Backend.obj("book_id", book.get("book_id"), "name", book.get("name"),
                    "ISBN", book.get("ISBN"), "author", book.get("author"), "publish", book.get("publish"),
                    "image", book.get("image"), "description", book.get("description")));
        });

        Backend.route("GET", "/v3/books/directory", c -> {
            c.user();
            List<Map<String, Object>> chapters = Backend.where("chapters", "book_id", c.param("book_id"));
            if (chapters.isEmpty()) {
                return Backend.reply(14801, "该书暂未上传目录", null);
            }
            List<Object> dir = new ArrayList<>();
            for (Map<String, Object> chapter : chapters) {
                dir.add(Backend.obj("name", chapter.get("name"), "page_no", chapter.get("page_no"),
                        "id", chapter.get("id")));
            }
            return Backend.ok(Backend.obj("dir", dir));
        });

        // The page a chapter starts on; 15001 while the chapter's book has no resources.
        Backend.route("GET", "/v3/books/pageid", c -> {
            c.user();
            Map<String, Object> chapter = Backend.find("chapters", "id", c.param("id"));
            if (chapter == null || chapter.get("page_id") == null
                    || Backend.where("resources", "book_id", chapter.get("book_id")).isEmpty()) {
                return Backend.reply(15001, "该书目前暂无资源", null);
            }
            return Backend.ok(Backend.obj("page_id", chapter.get("page_id")));
        });

        // A page by id or by its printed code: all its resources, a window of its discussions
        // (oldest first, so later ones are appended), its book and the neighbouring pages; reading
        // it moves the user's place in the book on the shelf.
        Backend.route("GET", "/v2/pages", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> page = c.param("pcode") != null ? Backend.find("pages", "pcode", c.param("pcode"))
                    : Backend.find("pages", "page_id", c.param("page_id"));
            if (page == null) {
                return c.param("pcode") != null ? Backend.reply(11203, "该二维码不是图书页码", null)
                        : Backend.reply(11202, "页面不存在", null);
            }
            Map<String, Object> book = Backend.find("books", "book_id", page.get("book_id"));
            List<Map<String, Object>> pages = Backend.where("pages", "book_id", page.get("book_id"));
            pages.sort(Comparator.comparingLong(p -> Backend.num(p.get("page_no"))));
            int at = pages.indexOf(page);
            Map<String, Object> data = Backend.obj("book", Backend.obj("name", book.get("name"), "book_id",
                    book.get("book_id")), "page_id", page.get("page_id"), "links", Backend.obj(
                    "self", link(page), "pre", link(at > 0 ? pages.get(at - 1) : null),
                    "next", link(at < pages.size() - 1 ? pages.get(at + 1) : null)));
            Map<String, Object> entry = null;
            for (Map<String, Object> e : Backend.where("shelf", "uid", user.get("uid"))) {
                entry = Backend.num(e.get("book_id")) == Backend.num(page.get("book_id")) ? e : entry;
            }
            if (entry != null) {
                entry.put("page_id", page.get("page_id"));
                entry.put("last_page", "第" + page.get("page_no") + "页");
                entry.put("last_read", Backend.now());
            }
            List<Object> resources = new ArrayList<>();
            for (Map<String, Object> res : Backend.where("resources", "page_id", page.get("page_id"))) {
                resources.add(Backend.obj("res_id", res.get("res_id"), "type", res.get("type"),
                        "title", res.get("title"), "is_top", res.get("is_top")));
            }
            List<Map<String, Object>> all = Backend.where("discussions", "page_id", page.get("page_id"));
            if (resources.isEmpty() && all.isEmpty()) {
                return Backend.reply(11201, "此页没有资源", data);
            }
            all.sort(Comparator.comparingLong(d -> Backend.num(d.get("time"))));
            int offset = c.param("offset") == null ? 0 : Integer.parseInt(c.param("offset"));
            int limit = c.param("limit") == null ? 10 : Integer.parseInt(c.param("limit"));
            List<Object> discusses = new ArrayList<>();
            for (Map<String, Object> dis : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
                Map<String, Object> author = Backend.userById(Backend.num(dis.get("uid")));
                discusses.add(Backend.obj("dis_id", dis.get("dis_id"), "content", dis.get("content"),
                        "status", dis.get("status"), "time", dis.get("time"),
                        "name", author == null ? "" : author.get("nickname"),
                        "is_top", dis.get("is_top") == null ? 0L : dis.get("is_top")));
            }
            data.put("resources", resources);
            data.put("discusses", discusses);
            return Backend.ok(data);
        });

        // For the tests: another user starts a discussion on a page {uid, page_id, content}.
        Backend.route("POST", "/test/discussions", c -> {
            Map<String, Object> body = c.json();
            Map<String, Object> page = Backend.find("pages", "page_id", body.get("page_id"));
            Map<String, Object> dis = Backend.obj("dis_id", Backend.newId(), "book_id", page.get("book_id"),
                    "page_id", page.get("page_id"), "uid", body.get("uid"), "status", 10L, "is_top", 0L,
                    "time", Backend.now(), "content", body.get("content"), "asked", new ArrayList<>(),
                    "replies", new ArrayList<>());
            Backend.table("discussions").add(dis);
            return Backend.ok(Backend.obj("dis_id", dis.get("dis_id")));
        });

        // One resource: 12501 while it needs a genuine copy the user has not bound, 12502 while it
        // belongs to a paid package the user has not paid for.
        Backend.route("GET", "/v2/resource", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> res = Backend.find("resources", "res_id", c.param("res_id"));
            if (res == null) {
                return Backend.reply(12503, "资源不存在", Backend.obj());
            }
            if (Boolean.TRUE.equals(res.get("needs_bind"))) {
                boolean legal = false;
                for (Map<String, Object> e : Backend.where("shelf", "uid", user.get("uid"))) {
                    legal |= Backend.num(e.get("book_id")) == Backend.num(res.get("book_id"))
                            && Boolean.TRUE.equals(e.get("is_legal"));
                }
                if (!legal) {
                    return Backend.reply(12501, "请先绑定正版图书", Backend.obj());
                }
            }
            Map<String, Object> pkg = Backend.find("packages", "pid", res.get("pid"));
            if (pkg != null && Backend.num(pkg.get("type")) == 1) {
                boolean paid = false;
                for (Map<String, Object> order : Backend.where("orders", "uid", user.get("uid"))) {
                    paid |= Backend.num(order.get("pid")) == Backend.num(pkg.get("pid"))
                            && Backend.num(order.get("status")) == 1;
                }
                if (!paid) {
                    return Backend.reply(12502, "该资源属于付费资源包", Backend.obj("pid", pkg.get("pid"),
                            "price", pkg.get("price"), "package_name", pkg.get("package_name")));
                }
            }
            return Backend.ok(Backend.obj("res_id", res.get("res_id"), "type", res.get("type"),
                    "title", res.get("title"), "url", res.get("url"), "content", res.get("content"),
                    "book_id", res.get("book_id")));
        });

        Backend.route("GET", "/v2/teacher", c -> {
            c.user();
            Map<String, Object> book = Backend.find("books", "book_id", c.param("book_id"));
            if (book == null) {
                return Backend.reply(14001, "图书不存在", null);
            }
            List<Object> teachers = new ArrayList<>();
            for (Object uid : (List<?>) book.get("teachers")) {
                Map<String, Object> t = Backend.userById(Backend.num(uid));
                teachers.add(Backend.obj("name", t.get("realname"), "tid", t.get("tid"), "school", t.get("school"),
                        "image_url", t.get("image_url"), "uid", t.get("uid")));
            }
            return Backend.ok(teachers);
        });

        Backend.route("GET", "/v2/teacher/info/(-?\\d+)", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> t = Backend.userById(Long.parseLong(c.group(1)));
            if (t == null || Backend.num(t.get("role")) != 1) {
                return Backend.reply(12301, "该教师不存在", null);
            }
            boolean followed = false;
            for (Object id : (List<?>) user.get("follows")) {
                followed |= Backend.num(id) == Backend.num(t.get("uid"));
            }
            return Backend.ok(Backend.obj("name", t.get("realname"), "school", t.get("school"),
                    "department", t.get("department"), "profession", t.get("profession"),
                    "course", t.get("course"), "isFollowed", followed, "image_url", t.get("image_url")));
        });
    }

    private static Map<String, Object> link(Map<String, Object> page) {
        return Backend.obj("page_no", page == null ? null : page.get("page_no"),
                "page_id", page == null ? null : page.get("page_id"));
    }
}
