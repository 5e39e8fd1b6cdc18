/*
 * Holds one chat message and converts it to and from a JSON string; the message has a type, text
 * content, an answer id, address fields, a current and next status and a teacher queue. toJson
 * writes only non-null fields and leaves out an empty queue. fromJson reads back whichever keys
 * are present, so null fields and an empty queue both come back absent. The message type travels
 * as the constant name, such as "file", and not as its numeric code.
 */
package com.calvovel.im.common.message;

import android.util.Log;

import com.calvovel.im.common.presence.QAStatusType;
import com.calvovel.im.common.presence.QAStatusTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAMessage {
    private static final String TAG = QAMessage.class.getName();
    MessageType type;
    private String content;
    private String answerId;
    private String YYip;
    private String YYport;
    private QAStatusType current;
    private QAStatusType next;

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getYYip() {
        return YYip;
    }

    public String getYYport() {
        return YYport;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public void setYYip(String YYip) {
        this.YYip = YYip;
    }

    public void setYYport(String YYport) {
        this.YYport = YYport;
    }

    public QAStatusType getCurrent() {
        return current;
    }

    public void setCurrent(QAStatusType current) {
        this.current = current;
    }

    public QAStatusType getNext() {
        return next;
    }

    public void setNext(QAStatusType next) {
        this.next = next;
    }

    /**
     * Creates an empty list on first use, so it never returns null and fromJson can add entries
     * straight to it.
     */
    public List<QueueInfo> getQueue() {
        if (queue == null) {
            queue = new ArrayList<QueueInfo>(0);
        }
        return queue;
    }

    public void setQueue(List<QueueInfo> queue) {
        this.queue = queue;
    }

    private List<QueueInfo> queue;

    /**
     * Returns null when the text is not valid JSON, or when a queue entry lacks teacherId, count,
     * currentPosition or username, because those reads throw JSONException.
     */
    public static QAMessage fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            QAMessage message = new QAMessage();
            if (object.has("type")) {
                // valueOf expects the constant name. An unknown name throws
                // IllegalArgumentException, which is not a JSONException and so reaches the
                // caller.
                message.setType(MessageType.valueOf(object.getString("type")));
            }
            if (object.has("content")) {
                message.setContent(object.getString("content"));
            }
            if (object.has("answerId")) {
                message.setAnswerId(object.getString("answerId"));
            }
            if (object.has("YYip")) {
                message.setYYip(object.getString("YYip"));
            }
            if (object.has("YYport")) {
                message.setYYport(object.getString("YYport"));
            }
            if (object.has("current")) {
                String current = object.getString("current");
                message.setCurrent(QAStatusTypeHelper.getType(current));
            }
            if (object.has("next")) {
                String next = object.getString("next");
                message.setNext(QAStatusTypeHelper.getType(next));
            }
            if (object.has("queue")) {
                JSONArray jsonArray = object.getJSONArray("queue");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject o = ((JSONObject) jsonArray.get(i));
                    Long teacherId = o.getLong("teacherId");
                    Integer count = o.getInt("count");
                    Integer currentPosition = o.getInt("currentPosition");
                    String username = o.getString("username");

                    Long answerId = null;
                    // Blank ids are read as absent, which avoids getLong failing on an empty
                    // string; this matches QueueInfo.toJsonObject, which writes "" for a null id.
                    if (o.has("answerId") && !o.getString("answerId").trim().equals("")) {
                        answerId = o.getLong("answerId");
                    }
                    Long answerCreatedTime = null;
                    if (o.has("answerCreatedTime") && !o.getString("answerCreatedTime").trim().equals("")) {
                        answerCreatedTime = o.getLong("answerCreatedTime");
                    }

                    // grade and subject stay null when the key is missing, but a written "" comes
                    // back as "".
                    String grade = null;
                    if (o.has("grade")) {
                        grade = o.getString("grade");
                    }
                    String subject = null;
                    if (o.has("subject")) {
                        subject = o.getString("subject");
                    }

                    QueueInfo info = new QueueInfo(teacherId, count, currentPosition, username, answerId, answerCreatedTime, grade, subject);

                    message.getQueue().add(info);
                }
            }
            return message;

        } catch (JSONException e) {
            Log.e(TAG, "json parser error, json is: " + json);
            Log.e(TAG, "json parser error, exception is: ", e);
        }
        return null;
    }

    /**
     * An enum value put here is written through its name, so type file appears as "type":"file",
     * which fromJson reads back with valueOf.
     */
    public String toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            if (this.type != null) {
                jsonObject.put("type", this.type);
            }
            if (this.content != null) {
                jsonObject.put("content", this.content);
            }
            if (this.answerId != null) {
                jsonObject.put("answerId", this.answerId);
            }
            if (this.YYip != null) {
                jsonObject.put("YYip", this.YYip);
            }
            if (this.YYport != null) {
                jsonObject.put("YYport", this.YYport);
            }
            if (this.current != null) {
                jsonObject.put("current", this.current);
            }
            if (this.next != null) {
                jsonObject.put("next", this.next);
            }
            // An empty queue is left out; fromJson then leaves the list null, and getQueue turns
            // that into an empty list.
            if (this.queue != null && queue.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (QueueInfo q : this.queue) {
                    jsonArray.put(q.toJsonObject());
                }
                jsonObject.put("queue", jsonArray);
            }
        } catch (JSONException e) {
            // JSON errors become unchecked, so callers do not handle JSONException.
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

}
