package com.evrovio.akula.persistence.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * <p>
 * This class represents an index of one or more named fields in a schema. An
 * index has a name and is constructed with a minimum number of fields required to
 * complete the unique tuple for that index.
 * </p>
 * <p>
 * Field names are not independently validated when supplied to an index in
 * order to test for existence. However, an error will be thrown by an
 * {@link AKSchemaBuilder} when attempting to build a schema with indexes on non-existent
 * fields. As a result, it is important to ensure that all indexes added to a schema
 * have fields that are present in that schema.
 * </p>
 * <p>
 * Normally {@link AKIndex} instances are not assembled directly.  Rather, they are 
 * constructed as part of a call to {@link AKSchemaBuilder#AKSchemaBuilder(java.io.InputStream)}.
 * </p>
 *
 * @see {@link AKSchemaBuilder}
 * @see {@link AKSchema}
 *
 */
public final class AKIndex {

	private static final String NAME_TAG = "name";

	private static final String FIELD_NAMES_TAG = "fieldNames";

	private static final String AK_INDEX_TAG = "AKIndex";

	private static final String ID_ATTRIBUTE = "id";

	/**
	 * An index name must be provided to the constructor.
	 */
	static final String EMPTY_INDEX_NAME_ERROR = "An index name cannot be empty";

    /**
     * An index must be given at least one field name.
     */
    static final String NO_INDEX_FIELDS_ERROR = "An index must have at least one field";

    /**
     * A field name of an index was null or blank.
     */
    static final String EMPTY_FIELD_NAME_ERROR = "An index cannot have an empty field name";

    /**
     * A field name was given more than once.
     */
    static final String DUPLICATE_FIELD_ERROR = "An index cannot contain duplicate field names";

	/**
	 * Name of the index.
	 */
	private final String name;

	/**
	 * Set of fields used to form the index.
	 */
	private final List<String> fieldNames;

	/**
	 * <p>
	 * Constructs an index with a name.
	 * </p>
	 *
	 * @param name
	 *            Name of the index.
	 * @param fieldNames Names of fields which form the tuple.
	 */
	public AKIndex(
			String name,
			String... fieldNames) {

		// The index name is trimmed before it is stored; null or blank names are rejected.
		if (name == null || (name = name.trim()).length() == 0) {
			throw new IllegalArgumentException(EMPTY_INDEX_NAME_ERROR);
		}

		// Zero field names are rejected, so every constructed index has at least one field.
		if (fieldNames.length == 0) {
			throw new IllegalArgumentException(NO_INDEX_FIELDS_ERROR);
		}

		this.name = name;
		// A list keeps the tuple order given by the caller; the set below is used only to detect
		// duplicates.
		this.fieldNames = new ArrayList<String>();

		Set<String> fieldSet = new HashSet<String>();

		for (String field : fieldNames) {
			// Each name is trimmed before the duplicate check, so "a" and " a " count as
			// duplicates. The check is case sensitive, so "A" and "a" are both accepted.
			if (field == null || (field = field.trim()).length() == 0) {
				throw new IllegalArgumentException(EMPTY_FIELD_NAME_ERROR);
			}

			if (fieldSet.contains(field)) {
				throw new IllegalArgumentException(DUPLICATE_FIELD_ERROR);
			}

			fieldSet.add(field);
			this.fieldNames.add(field);
		}
	}

	/**
	 * Returns the name of the index.
	 *
	 * @return Name of the index.
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p>
	 * Returns the list of fields stored for this index.
	 * </p>
	 *
	 * @return An unmodifiable list of fields which form the index tuple.
	 */
	public List<String> getFields() {
		// This is a read-only view of the internal list, which is never changed after
		// construction.
		return Collections.unmodifiableList(fieldNames);
	}

	void generateXml(XmlSerializer serializer) throws IllegalArgumentException,
			IllegalStateException, IOException {

		serializer.startTag("", AK_INDEX_TAG);
		serializer.attribute("", ID_ATTRIBUTE, name);
		
		// The constructor guarantees at least one field, so this block is always written for a
		// constructed index.
		if (fieldNames != null && fieldNames.size() > 0) {
			serializer.startTag("", FIELD_NAMES_TAG);
			for (String field : fieldNames) {
				// Each field is written as a name element with an id attribute inside fieldNames,
				// which is the only place SchemaHandler collects index field names.
				serializer.startTag("", NAME_TAG);
				serializer.attribute("", ID_ATTRIBUTE, field);
				serializer.endTag("", NAME_TAG);
			}
			serializer.endTag("", FIELD_NAMES_TAG);
		}
		
		serializer.endTag("", AK_INDEX_TAG);
		
	}

}
