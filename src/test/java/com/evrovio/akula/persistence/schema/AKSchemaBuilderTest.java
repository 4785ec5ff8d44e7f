/*
 * Tests both ways AKSchemaBuilder makes a schema: in code through addField and addIndex, and from
 * XML through its stream constructor, which fromXml feeds. The round trip parses a schema's
 * toString output, so toString has to emit XML that the reader accepts. The other tests fix the
 * reader's defaults, exact-case name matching and the precise text of each refusal.
 */
package com.evrovio.akula.persistence.schema;

import static org.junit.Assert.*;

import com.evrovio.akula.persistence.schema.AKField.FieldType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AKSchemaBuilderTest {

	private static AKSchema fromXml(String xml) throws Exception {
		return new AKSchemaBuilder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).toSchema();
	}

	@Test
	public void aSchemaBuiltInCodeAndOneReadFromItsXmlAreAlike() throws Exception {
		AKSchema schema = new AKSchemaBuilder()
				.addField(new AKField("id", FieldType.INTEGER, AKField.KEY))
				.addField(new AKField(" title ", FieldType.STRING, AKField.NOT_NULL))
				.addField(new AKField("score", FieldType.REAL))
				.addField(new AKField("created", FieldType.DATE))
				.addField(new AKField("photo", FieldType.BINARY))
				.addIndex(new AKIndex("by_title", "title", "created"))
				.toSchema();

		AKSchema read = fromXml(schema.toString());

		assertEquals(schema.toString(), read.toString());
		assertEquals(5, read.getFields().size());
		// The name was given as " title " and comes back trimmed. That is also why index by_title,
		// which names "title", passed toSchema's check that index fields exist.
		assertEquals("title", read.getFields().get(1).getName());
		assertFalse(read.getFields().get(1).isNullable());
		assertEquals(FieldType.BINARY, read.getFields().get(4).getType());
		assertEquals(1, read.getKeyFields().size());
		assertEquals("id", read.getKeyFields().get(0).getName());
		assertEquals(java.util.List.of("title", "created"), read.getIndexes().get(0).getFields());
	}

	@Test
	public void aKeyFieldIsNeverNullable() throws Exception {
		// The XML names a field by its id attribute. The first field asks to be key and nullable
		// at once; the second gives no type.
		AKSchema schema = fromXml("<AKSchema><fields><AKField id=\"id\" type=\"STRING\" isKey=\"true\" isNullable=\"true\"/>"
				+ "<AKField id=\"note\" isKey=\"false\" isNullable=\"true\"/></fields></AKSchema>");

		assertTrue(schema.getFields().get(0).isKeyField());
		assertFalse(schema.getFields().get(0).isNullable());
		assertTrue(schema.getFields().get(1).isNullable());
		assertEquals(FieldType.STRING, schema.getFields().get(1).getType());

		// The second field reads as STRING though the first is INTEGER, so a missing type is not
		// carried over from the field before.
		schema = fromXml("<AKSchema><fields><AKField id=\"count\" type=\"INTEGER\"/><AKField id=\"note\"/></fields></AKSchema>");
		assertEquals(FieldType.STRING, schema.getFields().get(1).getType());
	}

	@Test
	public void replacingOrRemovingMatchesNamesByCase() {
		AKSchemaBuilder builder = new AKSchemaBuilder()
				.addField(new AKField("Name", FieldType.STRING))
				.addField(new AKField("name", FieldType.STRING))
				.addIndex(new AKIndex("By", "Name"))
				.addIndex(new AKIndex("by", "Name"));
		// replaceField and replaceIndex pick the entry whose name matches exactly, so "Name" stays
		// STRING. The builder's fields and indexes lists are read directly, which this package
		// allows.
		builder.replaceField(new AKField("name", FieldType.INTEGER)).replaceIndex(new AKIndex("by", "name"));
		assertEquals(FieldType.STRING, builder.fields.get(0).getType());
		assertEquals(java.util.List.of("name"), builder.indexes.get(1).getFields());

		// Removal also matches exactly, leaving "Name" and "By". "By" still names an existing
		// field, so toSchema's index check passes.
		AKSchema schema = builder.removeIndex("by").removeField("name").toSchema();
		assertEquals("Name", schema.getFields().get(0).getName());
		assertEquals("By", schema.getIndexes().get(0).getName());
	}

	/**
	 * Any exception passes if its message matches exactly. fail throws AssertionError, an Error
	 * that the catch does not take, so a build that succeeds still fails the test.
	 */
	private static void assertRefused(String message, java.util.concurrent.Callable<?> build) {
		try {
			build.call();
			fail("not refused: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void invalidSchemasAreRefusedWithTheBuildersMessages() {
		AKField id = new AKField("id", FieldType.INTEGER);
		assertRefused("Schema must have at least one field.", () -> new AKSchemaBuilder().toSchema());
		// addField reports the name clash; the second field's null type does not change the
		// message.
		assertRefused("Field id already exists.", () -> new AKSchemaBuilder().addField(id).addField(new AKField("id", null)));
		assertRefused("Cannot add a null field.", () -> new AKSchemaBuilder().addField(null));
		assertRefused("Cannot add a null index.", () -> new AKSchemaBuilder().addIndex(null));
		// Index names clash at addIndex, before any field exists. Index field names are checked
		// against the fields only in toSchema.
		assertRefused("Index ix already exists.",
				() -> new AKSchemaBuilder().addIndex(new AKIndex("ix", "id")).addIndex(new AKIndex("ix", "id")));
		assertRefused("Non-existent field name detected in index ix. Index fields must exist.",
				() -> new AKSchemaBuilder().addField(id).addIndex(new AKIndex("ix", "name")).toSchema());
		// A blank name counts as empty. Field messages end in a period and index messages do not,
		// and the comparison is exact.
		assertRefused("A field name cannot be empty.", () -> new AKField("  ", FieldType.STRING));
		assertRefused("An index name cannot be empty", () -> new AKIndex(null, "id"));
		assertRefused("An index must have at least one field", () -> new AKIndex("ix"));
		assertRefused("An index cannot have an empty field name", () -> new AKIndex("ix", "id", " "));
		assertRefused("An index cannot contain duplicate field names", () -> new AKIndex("ix", "id", " id"));
		// A field element with no id attribute is refused with the same message the AKField
		// constructor gives.
		assertRefused("A field name cannot be empty.", () -> fromXml("<AKSchema><fields><AKField id=\"id\"/><AKField type=\"DATE\"/></fields></AKSchema>"));
		assertRefused("An index name cannot be empty", () -> fromXml("<AKSchema><fields><AKField id=\"id\"/></fields><indexes>"
				+ "<AKIndex id=\"ix\"><fieldNames><name id=\"id\"/></fieldNames></AKIndex>"
				+ "<AKIndex><fieldNames><name id=\"id\"/></fieldNames></AKIndex></indexes></AKSchema>"));
	}
}
