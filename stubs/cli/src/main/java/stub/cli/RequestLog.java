package stub.cli;

import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.com.google.protobuf.Descriptors.EnumValueDescriptor;
import browserstack.shaded.com.google.protobuf.Descriptors.FieldDescriptor;
import browserstack.shaded.com.google.protobuf.MessageOrBuilder;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.JsonNodeFactory;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Appends every request the stand-in receives as one JSON line: {"time", "kind": "grpc"|"http", the
 * rpc or method and path, "request", and what was answered}, so a run can be read back.
 */
final class RequestLog {

    static final ObjectMapper MAPPER = new ObjectMapper();

    // Credentials the agent sends in bodies and caps, and the tokens answered to it, are not written out.
    private static final Pattern SECRET_KEYS =
            Pattern.compile("(?i)(browserstack\\.)?(access_?key|key|password|jwt|\\w*token)");

    private final String path;

    RequestLog(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    ObjectNode entry(String kind) {
        ObjectNode line = MAPPER.createObjectNode();
        line.put("time", Instant.now().toString());
        line.put("kind", kind);
        return line;
    }

    synchronized void append(ObjectNode line) {
        redact(line);
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(MAPPER.writeValueAsBytes(line));
            out.write('\n');
        } catch (IOException e) {
            System.err.println("browserstack-cli stand-in: cannot write " + path + ": " + e);
        }
    }

    /** A protobuf message as a JSON object of its set fields, by proto field name. */
    static ObjectNode toJson(MessageOrBuilder message) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            FieldDescriptor descriptor = field.getKey();
            if (descriptor.isMapField()) {
                ObjectNode map = node.putObject(descriptor.getName());
                for (Object item : (List<?>) field.getValue()) {
                    MessageOrBuilder entry = (MessageOrBuilder) item;
                    FieldDescriptor key = entry.getDescriptorForType().findFieldByName("key");
                    FieldDescriptor value = entry.getDescriptorForType().findFieldByName("value");
                    map.set(String.valueOf(entry.getField(key)), value(value, entry.getField(value)));
                }
            } else if (descriptor.isRepeated()) {
                ArrayNode array = node.putArray(descriptor.getName());
                for (Object item : (List<?>) field.getValue()) {
                    array.add(value(descriptor, item));
                }
            } else {
                node.set(descriptor.getName(), value(descriptor, field.getValue()));
            }
        }
        return node;
    }

    private static JsonNode value(FieldDescriptor descriptor, Object value) {
        JsonNodeFactory nodes = JsonNodeFactory.instance;
        switch (descriptor.getJavaType()) {
            case MESSAGE:
                return toJson((MessageOrBuilder) value);
            case BYTE_STRING:
                return bytes((ByteString) value);
            case ENUM:
                return nodes.textNode(((EnumValueDescriptor) value).getName());
            case BOOLEAN:
                return nodes.booleanNode((Boolean) value);
            case INT:
                return nodes.numberNode((Integer) value);
            case LONG:
                return nodes.numberNode((Long) value);
            case FLOAT:
                return nodes.numberNode((Float) value);
            case DOUBLE:
                return nodes.numberNode((Double) value);
            default:
                return nodes.textNode(String.valueOf(value));
        }
    }

    /** JSON bytes as their JSON tree, other UTF-8 as text, anything else as base64. */
    static JsonNode bytes(ByteString value) {
        return bytes(value.toByteArray());
    }

    static JsonNode bytes(byte[] value) {
        JsonNode tree = parseJson(value);
        if (tree != null) {
            return tree;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        if (ByteString.copyFrom(value).isValidUtf8()) {
            return JsonNodeFactory.instance.textNode(text);
        }
        ObjectNode binary = MAPPER.createObjectNode();
        binary.put("base64", Base64.getEncoder().encodeToString(value));
        return binary;
    }

    /** The JSON object or array in {@code value}, or null when it holds none. */
    static JsonNode parseJson(byte[] value) {
        try {
            JsonNode tree = MAPPER.readTree(value);
            return tree != null && (tree.isObject() || tree.isArray()) ? tree : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void redact(JsonNode node) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue().isValueNode() && SECRET_KEYS.matcher(field.getKey()).matches()) {
                    field.setValue(JsonNodeFactory.instance.textNode("[REDACTED]"));
                } else {
                    redact(field.getValue());
                }
            }
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                redact(item);
            }
        }
    }
}
