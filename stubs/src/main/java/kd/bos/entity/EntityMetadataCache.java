/* Stand-in for the platform: reads metadata/<entity>.json from the classpath into entity types. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.*;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    /** The entity's type, or null when no metadata file names it. */
    public static synchronized MainEntityType getDataEntityType(String name) {
        if (name == null) {
            return null;
        }
        if (!CACHE.containsKey(name)) {
            CACHE.put(name, load(name));
        }
        return CACHE.get(name);
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A form on another entity names that entity: it reads and stores that entity's records.
            if (json.containsKey("name") && !name.equals(json.getString("name"))) {
                return getDataEntityType(json.getString("name"));
            }
            MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
            fill(type, json);
            type.setMainOrg(json.getString("mainOrg"));
            if (type instanceof BasedataEntityType) {
                ((BasedataEntityType) type).setController(json.getString("controller"));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + name, e);
        }
    }

    private static void fill(EntityType type, JSONObject json) {
        type.setDisplayName(new LocaleString(json.getString("displayName")));
        type.setAlias(json.containsKey("alias") ? json.getString("alias") : "t_" + type.getName());
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.addProperty(field(type, fields.getJSONObject(i)));
        }
    }

    private static FieldProp field(EntityType owner, JSONObject json) {
        String fieldType = json.getString("type");
        String name = json.getString("name");
        FieldProp prop;
        switch (fieldType) {
            case "text": case "combo": prop = new TextProp(); break;
            case "boolean": prop = new BooleanProp(); break;
            case "decimal": prop = new DecimalProp(); break;
            case "amount": prop = new AmountProp(); break;
            case "qty": prop = new QtyProp(); break;
            case "integer": prop = new IntegerProp(); break;
            case "long": prop = new LongProp(); break;
            case "datetime": prop = new DateTimeProp(); break;
            case "basedata": prop = new BasedataProp(); break;
            case "user": prop = new UserProp(); break;
            case "parentbasedata": prop = new ParentBasedataProp(); break;
            case "group": prop = new GroupProp(); break;
            case "flex": prop = new FlexProp(); break;
            case "itemclass": prop = new ItemClassProp(); break;
            case "mulbasedata": prop = new MulBasedataProp(); break;
            case "entry": case "linkentry":
                EntryType item = "linkentry".equals(fieldType) ? new LinkEntryType(name) : new EntryType(name);
                item.setParent(owner);
                fill(item, json);
                EntryProp entry = new EntryProp();
                entry.setItemType(item);
                prop = entry;
                break;
            default: throw new IllegalArgumentException("field type " + fieldType + " of " + name);
        }
        prop.setName(name);
        prop.setDisplayName(new LocaleString(json.containsKey("displayName") ? json.getString("displayName") : name));
        prop.setAlias(json.containsKey("alias") ? json.getString("alias") : "f" + name);
        prop.setMetaDefault(json.get("default"));
        if (prop instanceof BasedataProp) {
            ((BasedataProp) prop).setBaseEntityId(json.getString("baseEntity"));
        } else if (prop instanceof MulBasedataProp) {
            ((MulBasedataProp) prop).setBaseEntityId(json.getString("baseEntity"));
        }
        if (prop instanceof GroupProp && json.containsKey("needRefreshTree")) {
            ((GroupProp) prop).setNeedRefreshTree(json.getBooleanValue("needRefreshTree"));
        }
        return prop;
    }
}
