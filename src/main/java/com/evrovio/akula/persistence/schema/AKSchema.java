package com.evrovio.akula.persistence.schema;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * This is a snapshot built by AKSchemaBuilder.toSchema. The lists are kept as passed in, and
 * toSchema always passes freshly built lists.
 */
public final class AKSchema {

	private static final String INDEXES_TAG = "indexes";

	private static final String FIELDS_TAG = "fields";

	private static final String AK_SCHEMA_TAG = "AKSchema";

	/**
	 * Fields for a schema.
	 */
	private final List<AKField> fields;

	/**
	 * Indexes for a schema.
	 */
	private final List<AKIndex> indexes;

	/**
	 * Key fields stored for recall.
	 */
	private final List<AKField> keyFields;

	/**
	 * <p>
	 * Constructs a schema.
	 * </p>
	 * 
	 * @param fields
	 * @param indexes
	 */
	AKSchema(List<AKField> fields, List<AKIndex> indexes) {
		// Null lists become empty lists, so the getters and toString never meet null.
		this.fields = (fields != null) ? fields : new ArrayList<AKField>();
		this.indexes = (indexes != null) ? indexes : new ArrayList<AKIndex>();

		this.keyFields = new ArrayList<AKField>();
		// This must run after fields is assigned, because the key list is derived from it once.
		determineKeyFields();
	}

	/**
	 * <p>
	 * Returns the set of fields in this schema.
	 * </p>
	 * 
	 * <p>
	 * Updates to this set are not be reflected back in the original schema, nor
	 * can those updates be set back into the schema.
	 * </p>
	 * 
	 * @return An unmodifiable set of fields.
	 */
	public List<AKField> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/**
	 * <p>
	 * Returns the set of indexes in the schema.
	 * </p>
	 * 
	 * <p>
	 * Updates to this set are not reflected back into the original schema, nor
	 * can those updates be set back into the schema.
	 * </p>
	 * 
	 * @return An set of indexes.
	 */
	public List<AKIndex> getIndexes() {
		return Collections.unmodifiableList(indexes);
	}

	/**
	 * <p>
	 * Returns a list of key fields that are part of the schema.
	 * </p>
	 * 
	 * @return List of key fields.
	 */
	public List<AKField> getKeyFields() {
		// Key fields keep the same relative order as in the field list.
		return Collections.unmodifiableList(keyFields);
	}

	/**
	 * Used to initialize key fields lookup.
	 */
	private void determineKeyFields() {
		for (AKField f : fields) {
			if (f.isKeyField()) {
				keyFields.add(f);
			}
		}
	}

	@Override
	public String toString() {
		// This uses android.util.Xml, so toString needs the Android runtime.
		XmlSerializer serializer = Xml.newSerializer();

		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", AK_SCHEMA_TAG);

			// An empty section is left out entirely instead of being written as an empty element.
			if (fields != null && fields.size() > 0) {
				serializer.startTag("", FIELDS_TAG);
				for (AKField field : fields) {
					field.generateXml(serializer);
				}
				serializer.endTag("", FIELDS_TAG);
			}

			if (indexes != null && indexes.size() > 0) {
				serializer.startTag("", INDEXES_TAG);
				for (AKIndex index : indexes) {
					index.generateXml(serializer);
				}
				serializer.endTag("", INDEXES_TAG);
			}

			serializer.endTag("", AK_SCHEMA_TAG);
			serializer.endDocument();
		}
		catch (Exception ex) {
			// Serializer checked exceptions are wrapped, since toString cannot declare them.
			throw new RuntimeException(ex);
		}

		return writer.toString();

	}
}
