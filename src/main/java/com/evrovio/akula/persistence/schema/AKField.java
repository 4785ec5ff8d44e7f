package com.evrovio.akula.persistence.schema;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a field in a data object.  Each field:
 * <p/>
 * <ul>
 * <li>May be nullable (the default)</li>
 * <li>May be key (non-nullable by default)</li>
 * </ul>
 * <p/>
 * AKField instances may be assembled via an {@link AKSchemaBuilder}, or
 * loaded as an XML file using {@link AKSchemaBuilder#AKSchemaBuilder(java.io.InputStream)}.
 *
 *
 */
public final class AKField {

	/**
	 * Each attribute name here must match the one SchemaHandler reads back when the XML is loaded.
	 */
	private static final String IS_NULLABLE_ATTRIBUTE = "isNullable";

	private static final String IS_KEY_ATTRIBUTE = "isKey";

	private static final String TYPE_ATTRIBUTE = "type";

	private static final String ID_ATTRIBUTE = "id";

	private static final String AK_FIELD_TAG = "AKField";

	/**
	 * No field name was specified.
	 */
	static final String NO_FIELD_NAME = "A field name cannot be empty.";

	/**
	 * Various types of field supported by the framework.
	 */
	public enum FieldType {
		STRING, INTEGER, REAL, DATE, BINARY
	};

	/**
	 * Name of the field
	 */
	private final String name;

	/**
	 * Datatype of the field
	 */
	private final FieldType type;

	/**
	 * Options specified for the field.
	 */
	private final int options;

	/**
	 * <p>No options specified for a field.</p>
	 */
	public static final int NO_OPTIONS = 0;

	/**
	 * <p>Field is not nullable</p>
	 */
	public static final int NOT_NULL = 1;

	/**
	 * <p>Field is key field.</p>
	 *
	 * <p>The field is also not nullable.</p>
	 */
	public static final int KEY = 3;

	/**
	 * <p>Nullability mask.</p>
	 *
	 */
	private static final int NOT_NULL_MASK = NOT_NULL;

	/**
	 * <p>Key mask.</p>
	 *
	 */
	private static final int KEY_MASK = NOT_NULL << 1;

	/**
	 * Constructs a field with no options.
	 *
	 * @param name
	 *            Name of the field
	 * @param type
	 *            Datatype of the field
	 */
	public AKField(String name,
			AKField.FieldType type) {
		// NO_OPTIONS leaves the field nullable and not a key.
		this(name, type, NO_OPTIONS);
	}

	/**
	 * Constructs a field using all parameters.
	 *
	 * @param name
	 *            Name of the field. This should be suitable for use as a column
	 *            name
	 * @param type
	 *            Datatype of the field
	 * @param options
	 *            Options specifying the nullity of a field and whether a
	 *            field is key or not
	 */
	public AKField(
			String name,
			AKField.FieldType type,
			int options) {

		// The name is trimmed before it is stored, so " id " and "id" give the same field name;
		// null or whitespace-only names are rejected.
		if (name == null || (name = name.trim()).length() == 0) {
			throw new IllegalArgumentException(NO_FIELD_NAME);
		}

		// A missing type falls back to STRING rather than failing.
		if (type == null) {
			type = FieldType.STRING;
		}

		this.name = name;
		this.type = type;
		this.options = options;
	}

	/**
	 * Returns the field name
	 *
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the field type
	 *
	 * @return {@link AKField.FieldType}
	 */
	public FieldType getType() {
		return type;
	}

	/**
	 * Returns true if this field is key, false otherwise.
	 *
	 * @return boolean
	 */
	public boolean isKeyField() {
		// Only bit 1 (value 2) is tested. KEY (3) sets this bit together with the not-null bit, so
		// options of 3 read as key and not nullable.
		return (options & KEY_MASK) == KEY_MASK;
	}

	/**
	 * Returns true if this field is nullable, false otherwise.
	 *
	 * @return boolean
	 */
	public boolean isNullable() {
		// Nullable unless bit 0 is set. NOT_NULL (1) and KEY (3) both set it, so only options
		// without bit 0, such as NO_OPTIONS, give a nullable field.
		return (options & NOT_NULL_MASK) != NOT_NULL_MASK;
	}

	void generateXml(XmlSerializer serializer) throws IllegalArgumentException,
			IllegalStateException, IOException {

		serializer.startTag("", AK_FIELD_TAG);
		serializer.attribute("", ID_ATTRIBUTE, name);
		// The enum constant name is written and later restored with valueOf, so renaming a
		// constant stops previously written XML from loading.
		serializer.attribute("", TYPE_ATTRIBUTE, type.name());
		// Written as "true" or "false", which Boolean.valueOf parses back.
		serializer.attribute("", IS_KEY_ATTRIBUTE, Boolean.toString(isKeyField()));
		serializer.attribute("", IS_NULLABLE_ATTRIBUTE, Boolean.toString(isNullable()));
		serializer.endTag("", AK_FIELD_TAG);

	}
}
