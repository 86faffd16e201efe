package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in server's side of the app's wire format: a frame is uint32 LE N + N bytes (N = 0 is a
 * heartbeat); a payload is uint32 LE J + J bytes of JSON + raw data. v1 JSON is
 * {"className", "msgJson": fields as a string}; v2 is {"cmd", "dataFlow", "msg"}.
 */
final class Wire {

    static final Gson GSON = new Gson();

    /** One received or sent message. */
    static final class Message {
        String className;
        String cmd;
        JsonObject fields = new JsonObject();
        JsonObject dataFlow;
        byte[] data = new byte[0];

        /** The simple class name for v1, the cmd for v2. */
        String name() {
            return cmd != null ? cmd : className.substring(className.lastIndexOf('.') + 1);
        }

        int getInt(String field, int fallback) {
            return fields.has(field) && !fields.get(field).isJsonNull() ? fields.get(field).getAsInt() : fallback;
        }

        long getLong(String field) {
            return fields.has(field) && !fields.get(field).isJsonNull() ? fields.get(field).getAsLong() : 0;
        }

        String getString(String field) {
            return fields.has(field) && !fields.get(field).isJsonNull() ? fields.get(field).getAsString() : null;
        }

        @Override
        public String toString() {
            return name() + " " + fields + (dataFlow != null ? " dataFlow=" + dataFlow : "")
                    + " data=" + data.length;
        }
    }

    private Wire() {
    }

    static Message v1(String className, JsonObject fields) {
        Message m = new Message();
        m.className = className;
        m.fields = fields;
        return m;
    }

    static Message v2(String cmd, JsonObject fields, JsonObject dataFlow) {
        Message m = new Message();
        m.cmd = cmd;
        m.fields = fields;
        m.dataFlow = dataFlow;
        return m;
    }

    static byte[] encode(Message m) {
        JsonObject json = new JsonObject();
        if (m.cmd != null) {
            json.addProperty("cmd", m.cmd);
            json.add("dataFlow", m.dataFlow);
            json.add("msg", m.fields);
        } else {
            json.addProperty("className", m.className);
            json.addProperty("msgJson", GSON.toJson(m.fields));
        }
        byte[] j = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + j.length + m.data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(j.length).put(j).put(m.data).array();
    }

    static Message decode(byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int length = b.getInt();
        JsonObject json = JsonParser.parseString(new String(payload, 4, length, StandardCharsets.UTF_8)).getAsJsonObject();
        Message m = new Message();
        if (json.has("className")) {
            m.className = json.get("className").getAsString();
            m.fields = JsonParser.parseString(json.get("msgJson").getAsString()).getAsJsonObject();
        } else {
            m.cmd = json.get("cmd").getAsString();
            if (json.has("msg") && json.get("msg").isJsonObject()) {
                m.fields = json.getAsJsonObject("msg");
            }
            if (json.has("dataFlow") && json.get("dataFlow").isJsonObject()) {
                m.dataFlow = json.getAsJsonObject("dataFlow");
            }
        }
        m.data = Arrays.copyOfRange(payload, 4 + length, payload.length);
        return m;
    }

    /** Reads one frame; an empty array is a heartbeat. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int n = Integer.reverseBytes(in.readInt());
        if (n < 0 || n > 2 * 1024 * 1024) {
            throw new IOException("bad frame length " + n);
        }
        byte[] payload = new byte[n];
        in.readFully(payload);
        return payload;
    }

    static byte[] frame(byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length).put(payload).array();
    }

    /** A fields object from name, value pairs. */
    static JsonObject fields(Object... pairs) {
        JsonObject f = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            f.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return f;
    }

    static JsonObject json(String text) {
        return text == null || text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }
}
