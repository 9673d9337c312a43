package co.minevik.android.payload;

/**
 * Holder for a name, value, type, category and label.
 */
public final class NameValuePair {

    /** The name. */
    public String name;

    /** The value. */
    public String value;

    /** The type. */
    public String type;

    /** The category. */
    public String category;

    /** The label. */
    public String label;
}
