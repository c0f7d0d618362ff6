// Stand-in for the platform: an object of the stand-in store, created, changed and deleted there.
package com.matrixone.apps.domain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class DomainObject {
    protected String id;

    public DomainObject() {
    }

    public DomainObject(String id) {
        this.id = id;
    }

    public static DomainObject newInstance(Context context) {
        return new DomainObject();
    }

    public void createObject(Context context, String type, String name, String revision, String policy, String vault) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("type", type);
        fields.put("name", name);
        fields.put("revision", revision);
        fields.put("policy", policy);
        fields.put("vault", vault);
        fields.put("owner", context.getUser());
        id = (String) Store.create(fields).get("id");
    }

    public void setOwner(Context context, String owner) throws MatrixException {
        Store.change(id, o -> o.put("owner", owner));
    }

    public void setPrimaryOwnership(Context context, String project, String organization) throws MatrixException {
        Store.change(id, o -> {
            o.put("project", project);
            o.put("organization", organization);
        });
    }

    public void setAttributeValues(Context context, Map<String, String> values) throws MatrixException {
        Store.change(id, o -> values.forEach((k, v) -> Store.map(o, "attributes").put(k, v == null ? "" : v)));
    }

    public void setAttributeValues(Context context, AttributeList values) throws MatrixException {
        Map<String, String> map = new LinkedHashMap<>();
        for (Attribute attribute : values) {
            map.put(attribute.getAttributeType().getName(), attribute.getValue());
        }
        setAttributeValues(context, map);
    }

    public Attribute getAttributeValues(Context context, String name, boolean unused) throws MatrixException {
        Map<String, Object> object = Store.existing(id);
        return new Attribute(new AttributeType(name), Store.read(d -> Store.str(Store.map(object, "attributes"), name)));
    }

    public void current(Context context, String state) throws MatrixException {
        Store.change(id, o -> o.put("current", state));
    }

    public static void deleteObjects(Context context, String[] ids) {
        List<String> list = Arrays.asList(ids);
        Store.write(d -> Store.list(d, "objects").removeIf(o -> list.contains(o.get("id")) || list.contains(o.get("physicalid"))));
    }

    /** Copies dir/fileName into the object's files under that format. */
    public void checkinFile(Context context, boolean unlock, boolean append, String host, String format,
            String fileName, String dir) throws MatrixException, IOException {
        String content = Files.readString(Path.of(dir, fileName));
        Store.change(id, o -> {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("format", format);
            file.put("name", fileName);
            file.put("store", "STORE");
            file.put("content", content);
            Store.list(o, "files").add(file);
        });
    }
}
