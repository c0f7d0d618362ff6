// Stand-in for the platform: an attribute value.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value;
    }

    public AttributeType getAttributeType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
