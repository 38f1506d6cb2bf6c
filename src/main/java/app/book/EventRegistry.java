/*
 * One shared list of receivers; register skips an object already present by equals, so each is
 * kept once.
 */
package app.book;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计SDK中接收事件的对象的登记表
 */
class EventRegistry {

    private static final EventRegistry INSTANCE = new EventRegistry();

    final List<Object> receivers = new ArrayList<>();

    static EventRegistry getInstance() {
        return INSTANCE;
    }

    synchronized void register(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }
}
