import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backend stand-in: resource packages, orders and payments, the user's orders and a book's news.
 * <p>
 * A package's type is 0 open, 1 paid, 2 genuine-copy; prices are in fen. Orders: status 0 unpaid,
 * 1 paid, 2 cancelled, 3 failed. The payment parameters are computed from the order, but no payment
 * service stands behind them: an order becomes paid (or failed) only by a test's own call to
 * /test/orders/paid (or /test/orders/failed).
 */
final class Packages {

    static final String WECHAT_APP_ID = "wx0standin0000001";
    static final String WECHAT_MCH_ID = "1900000109";
    static final String ALIPAY_APP_ID = "2021000000000001";

    private Packages() {
    }

    static void register() {
        Backend.route("GET", "/v2/packagelist", c -> {
            Map<String, Object> user = c.user();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> pkg : Backend.where("packages", "book_id", c.param("book_id"))) {
                rows.add(Backend.obj("pid", pkg.get("pid"), "name", pkg.get("package_name"),
                        "created_at", pkg.get("created_at"), "creator", pkg.get("creator"), "type", pkg.get("type"),
                        "price", pkg.get("price"), "authority", mayOpen(user, pkg) ? 1 : 0));
            }
            return rows.isEmpty() ? Backend.reply(14701, "本书暂无资源包", null) : Backend.ok(rows);
        });

        Backend.route("GET", "/v2/packageinfo", c -> {
            c.user();
            Map<String, Object> pkg = Backend.find("packages", "pid", c.param("pid"));
            if (pkg == null) {
                return Backend.reply(14601, "未找到对应的资源包", Backend.obj());
            }
            Map<String, Object> book = Backend.find("books", "book_id", pkg.get("book_id"));
            return Backend.ok(Backend.obj("price", pkg.get("price"), "package_name", pkg.get("package_name"),
                    "book_name", book == null ? "" : book.get("name"), "name", pkg.get("creator"),
                    "res_num", Backend.where("resources", "pid", pkg.get("pid")).size(),
                    "introduce", pkg.get("introduce"), "type", pkg.get("type")));
        });

        Backend.route("GET", "/v2/getpackage", c -> {
            c.user();
            Map<String, Object> pkg = Backend.find("packages", "pid", c.param("pid"));
            if (pkg == null) {
                return Backend.reply(14601, "未找到对应的资源包", Backend.obj());
            }
            List<Map<String, Object>> resources = new ArrayList<>();
            for (Map<String, Object> res : Backend.where("resources", "pid", pkg.get("pid"))) {
                resources.add(Backend.obj("type", res.get("type"), "res_id", res.get("res_id"),
                        "title", res.get("title"), "created_at", res.get("created_at")));
            }
            return Backend.ok(Backend.obj("resources", resources, "price", pkg.get("price"),
                    "package_name", pkg.get("package_name")));
        });

        Backend.route("GET", "/v2/order", c -> {
            Map<String, Object> user = c.user();
            Map<String, Object> pkg = Backend.find("packages", "pid", c.param("pid"));
            if (pkg == null) {
                return Backend.reply(14601, "未找到对应的资源包", Backend.obj());
            }
            if (Backend.num(pkg.get("type")) != 1 || paid(user, pkg)) {
                return Backend.reply(13804, "无需购买该资源包", Backend.obj());
            }
            if (!String.valueOf(pkg.get("price")).equals(c.param("total_fee"))) {
                return Backend.reply(13801, "订单金额有误", Backend.obj());
            }
            String outTradeNo = "ZX" + Backend.now() + Backend.newId();
            Backend.table("orders").add(Backend.obj("out_trade_no", outTradeNo, "uid", user.get("uid"),
                    "pid", pkg.get("pid"), "price", pkg.get("price"), "status", 0L, "time", Backend.now()));
            return Backend.ok(Backend.obj("out_trade_no", outTradeNo));
        });

        Backend.route("GET", "/v2/pay", c -> {
            Map<String, Object> order = order(c);
            if (order == null || Backend.num(order.get("status")) != 0) {
                return Backend.reply(13801, "订单不存在或已支付", Backend.obj());
            }
            Map<String, Object> pkg = Backend.find("packages", "pid", order.get("pid"));
            String outTradeNo = (String) order.get("out_trade_no");
            TreeMap<String, Object> params = new TreeMap<>();
            if ("0".equals(c.param("type"))) {
                params.put("appid", WECHAT_APP_ID);
                params.put("mch_id", WECHAT_MCH_ID);
                params.put("prepay_id", "wx" + digest(outTradeNo).substring(0, 30));
                params.put("nonce_str", digest(outTradeNo + Backend.newId()).substring(0, 32));
                params.put("timestamp", Backend.now());
                // In WeChat Pay's v2 signing, the merchant's API key is appended to the sorted
                // parameters before hashing. Here no key enters the digest: sign is the first 32
                // hex digits, uppercased, of a SHA-256 over the joined parameters alone.
                params.put("sign", digest(join(params)).substring(0, 32).toUpperCase());
            } else if ("1".equals(c.param("type"))) {
                String amount = String.format("%d.%02d", Backend.num(order.get("price")) / 100,
                        Backend.num(order.get("price")) % 100);
                params.put("app_id", ALIPAY_APP_ID);
                params.put("method", "alipay.trade.app.pay");
                params.put("charset", "utf-8");
                params.put("sign_type", "RSA2");
                params.put("version", "1.0");
                params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                params.put("notify_url", "https://api.payments.example/v2/alipay/notify");
                params.put("biz_content", Json.write(Backend.obj("out_trade_no", outTradeNo, "total_amount", amount,
                        "subject", pkg.get("package_name"), "product_code", "QUICK_MSECURITY_PAY")));
                // In Alipay's protocol, sign_type RSA2 names an SHA256withRSA signature made with
                // the merchant's private key. Here sign is only the Base64 of the SHA-256 hex
                // digest of the sorted, joined parameters, so no Alipay public key verifies it.
                params.put("sign", Base64.getEncoder().encodeToString(digest(join(params)).getBytes(StandardCharsets.UTF_8)));
            } else {
                return Backend.reply(13803, "不支持的支付方式", Backend.obj());
            }
            return Backend.ok(new LinkedHashMap<>(params));
        });

        Backend.route("GET", "/v2/order/query", c -> {
            Map<String, Object> order = order(c);
            if (order == null) {
                return Backend.reply(13801, "订单不存在", Backend.obj("result", "FAIL", "message", "订单不存在"));
            }
            long status = Backend.num(order.get("status"));
            if (status == 3) {
                return Backend.reply(13802, "支付失败", Backend.obj("result", "FAIL", "message", order.get("message")));
            }
            return Backend.ok(Backend.obj("result", status == 1 ? "SUCCESS" : "NOTPAY"));
        });

        Backend.route("GET", "/v2/getorder", c -> {
            Map<String, Object> user = c.user();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> order : Backend.where("orders", "uid", user.get("uid"))) {
                long status = Backend.num(order.get("status"));
                if (status != 0 && status != 1) {
                    continue;
                }
                Map<String, Object> pkg = Backend.find("packages", "pid", order.get("pid"));
                Map<String, Object> book = Backend.find("books", "book_id", pkg.get("book_id"));
                rows.add(0, Backend.obj("pid", order.get("pid"), "status", status, "price", order.get("price"),
                        "package_name", pkg.get("package_name"), "out_trade_no", order.get("out_trade_no"),
                        "time", order.get("time"), "book_name", book == null ? "" : book.get("name"),
                        "res_num", Backend.where("resources", "pid", pkg.get("pid")).size()));
            }
            return Backend.ok(rows);
        });

        Backend.route("GET", "/v2/cancel", c -> {
            Map<String, Object> order = order(c);
            if (order == null) {
                return Backend.reply(13801, "订单不存在", Backend.obj());
            }
            if (Backend.num(order.get("status")) != 0) {
                return Backend.ok(Backend.obj("result", "FAIL"));
            }
            order.put("status", 2L);
            return Backend.ok(Backend.obj("result", "SUCCESS"));
        });

        // What is new in a book since the user last read it: its resources and its discussions.
        Backend.route("GET", "/v2/news", c -> {
            Map<String, Object> user = c.user();
            long lastRead = 0;
            for (Map<String, Object> entry : Backend.where("shelf", "uid", user.get("uid"))) {
                if (String.valueOf(entry.get("book_id")).equals(c.param("book_id"))) {
                    lastRead = Backend.num(entry.get("last_read"));
                }
            }
            List<Map<String, Object>> resources = new ArrayList<>();
            for (Map<String, Object> res : Backend.where("resources", "book_id", c.param("book_id"))) {
                if (Backend.num(res.get("created_at")) > lastRead) {
                    resources.add(Backend.obj("type", res.get("type"), "res_id", res.get("res_id"),
                            "title", res.get("title"), "created_at", res.get("created_at")));
                }
            }
            List<Map<String, Object>> discusses = new ArrayList<>();
            for (Map<String, Object> dis : Backend.where("discussions", "book_id", c.param("book_id"))) {
                if (Backend.num(dis.get("time")) > lastRead) {
                    Map<String, Object> author = Backend.userById(Backend.num(dis.get("uid")));
                    discusses.add(Backend.obj("dis_id", dis.get("dis_id"), "content", dis.get("content"),
                            "time", dis.get("time"), "nickname", author == null ? "" : author.get("nickname")));
                }
            }
            return Backend.ok(Backend.obj("resources", resources, "discusses", discusses));
        });

        // For the tests only: the payment service reports the order paid, or failed with a message.
        Backend.route("POST", "/test/orders/paid", c -> settle(c, 1L));
        Backend.route("POST", "/test/orders/failed", c -> settle(c, 3L));
    }

    /** Open and genuine-copy packages are free to open; a paid one once the user has paid for it. */
    static boolean mayOpen(Map<String, Object> user, Map<String, Object> pkg) {
        return Backend.num(pkg.get("type")) != 1 || paid(user, pkg);
    }

    static boolean paid(Map<String, Object> user, Map<String, Object> pkg) {
        for (Map<String, Object> order : Backend.where("orders", "uid", user.get("uid"))) {
            if (Backend.num(order.get("pid")) == Backend.num(pkg.get("pid")) && Backend.num(order.get("status")) == 1) {
                return true;
            }
        }
        return false;
    }

    /** The signed-in user's order named by out_trade_no, or null. */
    private static Map<String, Object> order(Backend.Call c) {
        Map<String, Object> user = c.user();
        Map<String, Object> order = Backend.find("orders", "out_trade_no", c.param("out_trade_no"));
        return order != null && Backend.num(order.get("uid")) == Backend.num(user.get("uid")) ? order : null;
    }

    private static Map<String, Object> settle(Backend.Call c, long status) {
        Map<String, Object> order = Backend.find("orders", "out_trade_no", c.param("out_trade_no"));
        if (order == null || Backend.num(order.get("status")) != 0) {
            return Backend.reply(13801, "订单不存在或不是待支付", null);
        }
        order.put("status", status);
        order.put("message", c.param("message") == null ? "余额不足" : c.param("message"));
        return Backend.ok(null);
    }

    private static String join(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> p : params.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(p.getValue());
        }
        return text.toString();
    }

    private static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
