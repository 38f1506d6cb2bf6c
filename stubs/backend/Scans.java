import java.util.Map;

/**
 * Backend stand-in: genuine-copy codes and binding.
 * <p>
 * A legal code belongs to one book and is used once: binding it marks it used by the user and makes
 * the user's shelf entry for that book genuine (adding the entry if there is none).
 */
final class Scans {

    private Scans() {
    }

    static void register() {
        // The code's book, whether someone else used the code, and whether the user holds the book as genuine.
        Backend.route("GET", "/v2/books/legal", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> code = Backend.find("legal_codes", "lcode", c.param("lcode"));
            Map<String, Object> refused = refuse(code, c.param("book_id"));
            if (refused != null) {
                return refused;
            }
            Map<String, Object> book = Backend.find("books", "book_id", code.get("book_id"));
            Object usedBy = code.get("used_by");
            return Backend.ok(Backend.obj("book_id", book.get("book_id"), "name", book.get("name"),
                    "author", book.get("author"), "image", book.get("image"), "ISBN", book.get("ISBN"),
                    "publish", book.get("publish"),
                    "is_used", usedBy != null && Backend.num(usedBy) != Backend.num(user.get("uid")),
                    "is_legal", isLegal(user, book.get("book_id"))));
        });

        // Binds a code to the user: {book_id, lcode}.
        Backend.route("POST", "/v2/books/legal", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> body = c.json();
            Map<String, Object> code = Backend.find("legal_codes", "lcode", body.get("lcode"));
            Map<String, Object> refused = refuse(code, body.get("book_id"));
            if (refused != null) {
                return refused;
            }
            if (code.get("used_by") != null) {
                return Backend.reply(10703, "该二维码已被使用", null);
            }
            if (!Accounts.complete(user)) {
                return Backend.reply(10704, "请先完善用户信息", null);
            }
            code.put("used_by", user.get("uid"));
            Map<String, Object> entry = shelfEntry(user, code.get("book_id"));
            if (entry == null) {
                entry = Backend.obj("uid", user.get("uid"), "book_id", code.get("book_id"), "last_part", "",
                        "last_page", "", "last_read", Backend.now(), "page_id", -1L, "status", 2L);
                Backend.table("shelf").add(entry);
            }
            entry.put("is_legal", true);
            return Backend.ok(null);
        });
    }

    /** An unknown code, or a code of another book, with its message; null for a code of the book. */
    private static Map<String, Object> refuse(Map<String, Object> code, Object bookId) {
        if (code == null) {
            return Backend.reply(10701, "无效的正版验证码", null);
        }
        if (!String.valueOf(code.get("book_id")).equals(String.valueOf(bookId))) {
            return Backend.reply(10702, "该二维码不属于本书", null);
        }
        return null;
    }

    private static Map<String, Object> shelfEntry(Map<String, Object> user, Object bookId) {
        for (Map<String, Object> row : Backend.where("shelf", "uid", user.get("uid"))) {
            if (Backend.num(row.get("book_id")) == Backend.num(bookId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean isLegal(Map<String, Object> user, Object bookId) {
        Map<String, Object> entry = shelfEntry(user, bookId);
        return entry != null && Boolean.TRUE.equals(entry.get("is_legal"));
    }
}
