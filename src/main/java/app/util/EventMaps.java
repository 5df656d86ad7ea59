package app.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.foreground.TimeoutEvent;

/**
 * The Dart form of a download timeout event: what "backgroundTimeout" carries on "x0.d1" and what
 * attachAndSync reports as pendingEvent. Dart acknowledges it with ackTimeout {eventId, generation}.
 */
public final class EventMaps {
    private EventMaps() {
    }

    public static Map<String, Object> toMap(TimeoutEvent event) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("eventId", event.eventId);
        map.put("generation", event.generation);
        map.put("reason", event.reason);
        List<Object> taskIds = new ArrayList<>();
        if (event.taskIds != null) {
            taskIds.addAll(event.taskIds);
        }
        map.put("taskIds", taskIds);
        map.put("reconstructAllTasks", event.reconstructAllTasks);
        return map;
    }
}
