import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: discussions, questions, replies and follows.
 */
final class Discussions {

    private Discussions() {
    }

    static void register() {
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
}
