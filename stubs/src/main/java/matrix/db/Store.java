// Stand-in for the platform: the JSON store file named by the system property matrix.db, shared by every
// program that runs on it. Each read reloads the file when it changed on disk; each change writes it at once.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;

public final class Store {
    private static Path path;
    private static FileTime stamp;
    private static Map<String, Object> data = new LinkedHashMap<>();

    private Store() {
    }

    /** The one date format of the store: modified, originated, history and approval times. */
    public static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String now() {
        return dateFormat().format(new Date());
    }

    public static synchronized <T> T read(Function<Map<String, Object>, T> action) {
        load();
        return action.apply(data);
    }

    public static synchronized <T> T write(Function<Map<String, Object>, T> action) {
        load();
        T result = action.apply(data);
        save();
        return result;
    }

    public static synchronized List<Map<String, Object>> list(String key) {
        load();
        return list(data, key);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    /** The object whose id or physicalid is given, or null. */
    public static synchronized Map<String, Object> object(String id) {
        for (Map<String, Object> item : list("objects")) {
            if (id != null && (id.equals(item.get("id")) || id.equals(item.get("physicalid")))) {
                return item;
            }
        }
        return null;
    }

    /** The object, or a MatrixException naming the id. */
    public static Map<String, Object> existing(String id) throws matrix.util.MatrixException {
        Map<String, Object> object = object(id);
        if (object == null) {
            throw new matrix.util.MatrixException("Business object " + id + " does not exist");
        }
        return object;
    }

    /** Adds a new object of the given fields with new unique id and physicalid. */
    public static Map<String, Object> create(Map<String, Object> fields) {
        return write(d -> {
            Map<String, Object> object = new LinkedHashMap<>();
            object.put("id", UUID.randomUUID().toString());
            object.put("physicalid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            object.putAll(fields);
            object.put("originated", now());
            object.put("modified", now());
            list(d, "objects").add(object);
            return object;
        });
    }

    /** Runs the change on the object of that id and marks it modified. */
    public static void change(String id, java.util.function.Consumer<Map<String, Object>> change)
            throws matrix.util.MatrixException {
        existing(id);
        write(d -> {
            Map<String, Object> object = object(id);
            change.accept(object);
            object.put("modified", now());
            return null;
        });
    }

    private static void load() {
        try {
            String name = System.getProperty("matrix.db");
            Path current = name == null ? null : Path.of(name);
            FileTime time = current != null && Files.exists(current) ? Files.getLastModifiedTime(current) : null;
            if (current == null ? path == null : current.equals(path) && java.util.Objects.equals(time, stamp)) {
                return;
            }
            path = current;
            stamp = time;
            data = new LinkedHashMap<>();
            if (time != null) {
                try (Reader reader = Files.newBufferedReader(current, StandardCharsets.UTF_8)) {
                    data = toJava(Json.createReader(reader).readObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the store " + path, e);
        }
    }

    private static void save() {
        if (path == null) {
            return;
        }
        // Written aside, then moved in place, so another program never reads a half-written store.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(writer)
                    .writeObject(Json.createObjectBuilder(data).build());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the store " + path, e);
        }
        try {
            Files.move(temporary, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the store " + path, e);
        }
        try {
            stamp = Files.getLastModifiedTime(path);
        } catch (Exception e) {
            stamp = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T toJava(JsonValue value) {
        switch (value.getValueType()) {
        case OBJECT:
            Map<String, Object> map = new LinkedHashMap<>();
            ((JsonObject) value).forEach((k, v) -> map.put(k, toJava(v)));
            return (T) map;
        case ARRAY:
            List<Object> list = new ArrayList<>();
            ((JsonArray) value).forEach(v -> list.add(toJava(v)));
            return (T) list;
        case STRING:
            return (T) ((JsonString) value).getString();
        case NULL:
            return (T) "";
        default:
            return (T) value.toString();
        }
    }
}
