package com.evrovio.akula.persistence.schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * This class provides the AKula runtime with an assumed database schema that
 * objects may be cast into.
 * </p>
 *
 * <p>
 * Instances of this class are mutable and may be updated at any time, provided
 * constraints are met (see below). Immutable instances of {@link AKSchema} may
 * be only be obtained from an {@link AKSchemaBuilder} instance. All subsequent
 * calls to methods of the builder instance will not have any affect on the
 * {@link AKSchema} instance that was produced. Therefore, changes to a builder
 * do not automatically propagate to schema represented by it.
 * </p>
 *
 * <p>
 * Please note that the schema must have at least one field, and index field
 * names must be correct in order to successfully define a schema. In addition,
 * field names must be unique.
 * </p>
 *
 *
 */
public final class AKSchemaBuilder {

	/**
	 * Completed messages.
	 */
	static final String FIELD_EXISTS = "Field %s already exists.";

	/**
	 * Completed messages.
	 */
	static final String FIELD_DOES_NOT_EXIST = "Field %s does not exist.";

	/**
	 * Completed messages.
	 */
	static final String CANNOT_ADD_NULL_FIELD = "Cannot add a null field.";

	/**
	 * Completed messages.
	 */
	static final String INDEX_EXISTS = "Index %s already exists.";

	/**
	 * Completed messages.
	 */
	static final String INDEX_DOES_NOT_EXIST = "Index %s does not exist.";

	/**
	 * A null index was passed to addIndex.
	 */
	static final String CANNOT_ADD_NULL_INDEX = "Cannot add a null index.";

	/**
	 * A null index was passed to replaceIndex.
	 */
	static final String CANNOT_REPLACE_INDEX_WITH_NULL = "Cannot replace an index with a null reference.";

	/**
	 * A null field was passed to replaceField.
	 */
	static final String CANNOT_REPLACE_FIELD_WITH_A_NULL = "Cannot replace a field with a null reference.";

	/**
	 * A schema must have at least one field.
	 */
	static final String SCHEMA_MUST_HAVE_ONE_FIELD = "Schema must have at least one field.";

	/**
	 * Index contains a non-existent field.
	 */
	static final String INDEX_FIELD_DOES_NOT_EXIST = "Non-existent field %s detected in index %s. Index fields must exist.";

	/**
	 * Temporary store for fields in schema.
	 * 
	 */
	final List<AKField> fields = new ArrayList<AKField>();

	/**
	 * Temporary store for indexes in schema.
	 */
	final List<AKIndex> indexes = new ArrayList<AKIndex>();

	/**
	 * Used for validation.
	 */
	private final Set<String> fieldNames = new HashSet<String>();

	/**
	 * Used for validation.
	 */
	private final Set<String> indexNames = new HashSet<String>();

	/**
	 * No-argument constructor.
	 */
	public AKSchemaBuilder() {
	}

	/**
	 * Constructs a builder from an XML file describing an {@link AKSchema}.
	 *
	 *
	 * @param xmlStream
	 *            The XML file with schema information.
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public AKSchemaBuilder(final InputStream xmlStream)
			throws ParserConfigurationException, SAXException, IOException {
		this();
		// Parse errors and builder validation errors, such as a duplicate field name in the XML,
		// are thrown out of the constructor.
		loadFromXML(xmlStream);
	}

	/**
	 * Tries to load an XML file representing an {@link AKSchema}.
	 *
	 * @param xmlStream
	 *
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	void loadFromXML(InputStream xmlStream)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		SAXParser saxParser = saxParserFactory.newSAXParser();

		XMLReader xmlReader = saxParser.getXMLReader();
		// External entities are never needed for a schema document.
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource inputSource = new InputSource();

		inputSource.setByteStream(xmlStream);

		// The handler adds fields and indexes while parsing is still in progress, so a failure
		// partway through leaves the items read so far in this builder.
		SchemaHandler handler = new SchemaHandler(this);

		xmlReader.setContentHandler(handler);
		xmlReader.parse(inputSource);
	}

	/**
	 * <p>
	 * Adds a field to the schema. Raises an exception if a duplicate field is
	 * detected.
	 * </p>
	 *
	 * @param field
	 *            The field to add.
	 *
	 *            <p>
	 *            Raised if a null field is provided, or if a field already
	 *            exists.
	 *            </p>
	 *
	 * @return This instance of the schema builder.
	 */
	public AKSchemaBuilder addField(final AKField field) {

		// The name was already trimmed and checked as non-empty by the AKField constructor.
		nullCheck(field, CANNOT_ADD_NULL_FIELD);
		String fieldName = field.getName();

		// The duplicate check is an exact, case-sensitive match against the name set.
		if (fieldExists(fieldName)) {
			illegalArgument(String.format(FIELD_EXISTS, fieldName));
		}

		_addField(field);

		return this;
	}

	/**
	 * <p>
	 * Replaces a field in the schema. Exception if the field does not already exist.
	 * </p>
	 *
	 * @param field
	 *            Field for the schema.
	 *
	 *            <p>
	 *            See {@link AKSchemaBuilder#addField(AKField)} remarks for
	 *            additional exceptions.
	 *            </p>
	 *
	 * @return This instance of the schema builder.
	 */
	AKSchemaBuilder replaceField(AKField field) {
		nullCheck(field, CANNOT_REPLACE_FIELD_WITH_A_NULL);
		String fieldName = field.getName();

		if (!fieldExists(fieldName)) {
			illegalArgument(String.format(FIELD_DOES_NOT_EXIST, fieldName));
		}

		// The name is unchanged, so fieldNames needs no update, and indexes naming this field stay
		// valid.
		_replaceField(field);

		return this;
	}

	/**
	 * The field with the given name is removed from the schema.
	 *
	 * @param fieldName
	 *            Name of the field.
	 *
	 * @exception IllegalArgumentException if the field does not exist.
	 *
	 * @return This instance of the schema builder.
	 */
	AKSchemaBuilder removeField(String fieldName) {

		// Indexes that use the field are not checked here; toSchema rejects any index that still
		// names a removed field.
		if (!fieldExists(fieldName)) {
			illegalArgument(String.format(FIELD_DOES_NOT_EXIST, fieldName));
		}

		_removeField(fieldName);

		return this;
	}

	/**
	 * Adds an index the schema.
	 *
	 * <p>
	 * An exception is raised if the index already exists.
	 * </p>
	 *
	 * @param index
	 *            AKIndex instance to add.
	 *
	 * @return This instance of the schema builder.
	 */
	public AKSchemaBuilder addIndex(AKIndex index) {
		nullCheck(index, CANNOT_ADD_NULL_INDEX);
		String indexName = index.getName();

		if (indexExists(indexName)) {
			illegalArgument(String.format(INDEX_EXISTS, indexName));
		}

		_addIndex(index);

		return this;
	}

	/**
	 * Replaces an index in the schema.
	 *
	 * <p>
	 * An exception is raised if the index is null or does not already exist.
	 * </p>
	 *
	 * @param index
	 *            AKIndex instance to add.
	 *
	 * @return This instance of the schema builder.
	 */
	AKSchemaBuilder replaceIndex(AKIndex index) {
		nullCheck(index, CANNOT_REPLACE_INDEX_WITH_NULL);
		String indexName = index.getName();

		if (!indexExists(indexName)) {
			illegalArgument(String.format(INDEX_DOES_NOT_EXIST, indexName));
		}

		// The index name is unchanged, so indexNames needs no update.
		_replaceIndex(index);

		return this;
	}

	/**
	 * Removes an index from a schema. An exception is raised if it does not exist.
	 *
	 * @param indexName
	 *            The name of the index.
	 *
	 * @return This instance of the schema builder.
	 */
	AKSchemaBuilder removeIndex(String indexName) {

		if (!indexExists(indexName)) {
			illegalArgument(String.format(INDEX_DOES_NOT_EXIST, indexName));
		}

		_removeIndex(indexName);

		return this;
	}

	/**
	 * Creates an immutable copy of the schema represented by this builder.
	 *
	 * @return An immutable AKSchema instance.
	 */
	public AKSchema toSchema() {
		// An empty builder fails with the unchecked AKSchemaException rather than
		// IllegalArgumentException.
		if (fields.size() == 0) {
			throw new AKSchemaException(SCHEMA_MUST_HAVE_ONE_FIELD);
		}

		// New lists are built so that later builder changes never reach the returned schema.
		List<AKField> schemaFields = new ArrayList<AKField>();
		List<AKIndex> schemaIndexes = new ArrayList<AKIndex>();

		// True indicates that at least one key field exists.
		boolean hasKey = false;

		for (AKField field : fields) {
			if (field.isKeyField()) {
				hasKey = true;
			}
			schemaFields.add(field);
		}

		for (AKIndex index : indexes) {
			for (String indexField : index.getFields()) {
				// Index field names are checked only here, at build time, against the current
				// field names, with a case-sensitive match.
				if (!fieldExists(indexField)) {
					throw new AKSchemaException(String.format(INDEX_FIELD_DOES_NOT_EXIST,
							indexField, index.getName()));
				}
			}
			schemaIndexes.add(index);
		}

		return new AKSchema(schemaFields, schemaIndexes);
	}

	/**
	 *  Adds the field to the schema configuration
	 * <p>
	 * The field is added to the field list and its name to the set of
	 * field names.
	 * </p>
	 *
	 * @param field Field to add to the schema.
	 */
	private void _addField(AKField field) {
		fields.add(field);
		fieldNames.add(field.getName());
	}

	/**
	 * Replaces a field in the schema.
	 *
	 * <p>
	 * For this to work properly, the field must match an existing field name already
	 * assigned in the schema.
	 * </p>
	 *
	 * @param field
	 *            Field to replace
	 */
	private void _replaceField(AKField field) {
		// The caller has already confirmed that the name exists before the position is looked up.
		fields.set(fieldPositionByName(field.getName()), field);
	}

	/**
	 * Removes a field from the schema.
	 *
	 * @param fieldName
	 *            Name of the field to remove from the schema.
	 */
	private void _removeField(String fieldName) {

		// An int argument selects List.remove by position, not by object.
		fields.remove(fieldPositionByName(fieldName));
		// The name set is kept in step with the list, because fieldExists reads only the set.
		fieldNames.remove(fieldName);

	}

	/**
	 * Adds an index to the index list and its name to the set of index names.
	 *
	 * @param index
	 *            Index to add.
	 *
	 */
	private void _addIndex(AKIndex index) {
		indexes.add(index);
		indexNames.add(index.getName());
	}

	/**
	 * Replaces an index.
	 *
	 * <p>
	 * See {@link AKSchemaBuilder#_addIndex(AKIndex)} comments.
	 * </p>
	 */
	private void _replaceIndex(AKIndex index) {
		indexes.set(indexPositionByName(index.getName()), index);
	}

	/**
	 * Removes an index from the schema.
	 *
	 * @param indexName
	 *            of index to remove.
	 *
	 */
	private void _removeIndex(String indexName) {
		// This is removal by position; the name set is updated to match.
		indexes.remove(indexPositionByName(indexName));
		indexNames.remove(indexName);
	}

	/**
	 * <p>
	 * Checks for obj == null.
	 * </p>
	 *
	 * @param obj
	 *            Object to check for.
	 * @param message
	 *            Message to put in exception if test fails.
	 */
	private void nullCheck(Object obj, String message) {
		if (obj == null) {
			// illegalArgument always throws, so callers never continue past a failed check.
			illegalArgument(message);
		}
	}

	/**
	 * Checks if a field exists in the schema.
	 *
	 * @param fieldName
	 *            Name of field
	 * @return True if the field exists, false otherwise.
	 */
	private boolean fieldExists(String fieldName) {
		return fieldNames.contains(fieldName);
	}

	/**
	 * Checks if an index exists in the schema.
	 *
	 * @param indexName
	 *            Name of index
	 * @return True if the index exists, false otherwise.
	 */
	private boolean indexExists(String indexName) {
		return indexNames.contains(indexName);
	}

	/**
	 * <p>
	 * Raises an illegal argument exception.
	 * </p>
	 *
	 * @param message
	 *            to display.
	 */
	private void illegalArgument(String message) {
		throw new IllegalArgumentException(message);
	}

	/**
	 * <p>
	 * Retrieves the position of an AKField by name, matching case as the name set does.
	 * </p>
	 *
	 * @param fieldName
	 *            Name of the field as it appears in the schema.
	 * @return Position of the field, or -1 if not found.
	 */
	private int fieldPositionByName(String fieldName) {
		// A null name, or no match, gives -1.
		if (fieldName != null) {
			for (int i = 0; i < fields.size(); i++) {
				if (fieldName.equals(fields.get(i).getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * <p>
	 * Retrieves the position of an AKIndex by name, matching case as the name set does.
	 * </p>
	 *
	 * @param indexName
	 *            Name of the index as it appears in the schema.
	 * @return Position of the index, or -1 if not found.
	 */
	private int indexPositionByName(String indexName) {
		if (indexName != null) {
			for (int i = 0; i < indexes.size(); i++) {
				if (indexName.equals(indexes.get(i).getName())) {
					return i;
				}
			}
		}
		return -1;
	}
}
