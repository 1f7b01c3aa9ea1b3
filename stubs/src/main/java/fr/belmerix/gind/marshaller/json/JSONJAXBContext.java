// Stand-in for the maker's JSON marshaller of JAXB classes (the maker's module, which can't be had).
package fr.belmerix.gind.marshaller.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Reads and writes the GJaxb classes as JSON, with Jackson, on their fields.
 * <ul>
 * <li>The JSON has one root key: the class simple name without its "GJaxb" prefix, first letter
 * lower-case ({@code {"genericModel": {...}}}, {@code {"resourcesManagementArrayTO": {...}}}).</li>
 * <li>A QName is a string: its local part alone in the collaborative namespace, else
 * {@code {ns}local}.</li>
 * <li>Edges give their source and target as node ids, resolved to the nodes of the same model.</li>
 * <li>Nulls and empty lists are not written; unknown properties are ignored.</li>
 * </ul>
 */
public final class JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    private final ObjectMapper mapper;

    private JSONJAXBContext() {
        SimpleModule qnames = new SimpleModule("QNames");
        qnames.addSerializer(QName.class, new StdSerializer<>(QName.class) {
            @Override
            public void serialize(QName value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeString(toText(value));
            }
        });
        qnames.addDeserializer(QName.class, new StdDeserializer<>(QName.class) {
            @Override
            public QName deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return fromText(p.getValueAsString());
            }
        });
        mapper = JsonMapper.builder()
                .addModule(qnames)
                .visibility(PropertyAccessor.ALL, Visibility.NONE)
                .visibility(PropertyAccessor.FIELD, Visibility.ANY)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
                .withConfigOverride(List.class, o -> o.setInclude(
                        JsonInclude.Value.construct(JsonInclude.Include.NON_EMPTY, JsonInclude.Include.NON_NULL)))
                .build();
    }

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    /** Reads the value under the root key of the type (see the class comment). */
    public <T> T unmarshall(String json, Class<T> type) {
        String root = rootName(type);
        try {
            JsonNode value = mapper.readTree(json).get(root);
            if (value == null) {
                throw new IllegalArgumentException("no root key '" + root + "' in the JSON of a " + type.getSimpleName());
            }
            // read from text: only then does Jackson report the edge ends naming no node
            return mapper.readValue(value.toString(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read a " + type.getSimpleName() + " from JSON: " + e.getMessage(), e);
        }
    }

    /** Writes the element under its root key (see the class comment). */
    public String marshallAnyElement(Object element) {
        try {
            return mapper.writeValueAsString(Map.of(rootName(element.getClass()), element));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write a " + element.getClass().getSimpleName() + " as JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static String rootName(Class<?> type) {
        String name = type.getSimpleName();
        if (name.startsWith("GJaxb")) {
            name = name.substring("GJaxb".length());
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String toText(QName q) {
        return GenericModelHelper.COLLAB_NS.equals(q.getNamespaceURI())
                ? q.getLocalPart() : "{" + q.getNamespaceURI() + "}" + q.getLocalPart();
    }

    private static QName fromText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        int end = text.indexOf('}');
        if (text.startsWith("{") && end > 0) {
            return new QName(text.substring(1, end), text.substring(end + 1));
        }
        return new QName(GenericModelHelper.COLLAB_NS, text);
    }
}
