/*
 * Gives the tests a schema with an integer key and a factory whose values, title aside, are all
 * computed from the id.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKField.FieldType;
import com.evrovio.akula.persistence.schema.AKSchema;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;

import java.util.Date;

/**
 * The model the store and sync tests keep: one field of each type, keyed by id.
 */
public class Note extends AKBasicModel {

	static final AKSchema SCHEMA = new AKSchemaBuilder()
			.addField(new AKField("id", FieldType.INTEGER, AKField.KEY))
			.addField(new AKField("title", FieldType.STRING))
			.addField(new AKField("score", FieldType.REAL))
			.addField(new AKField("created", FieldType.DATE))
			.addField(new AKField("photo", FieldType.BINARY))
			.toSchema();

	static Note of(int id, String title) {
		Note note = new Note();
		note.set("id", id);
		note.set("title", title);
		// For id 3: score 3.5, created 3 ms after the fixed base instant, photo {3, 2, 3}. The
		// byte cast keeps only the low 8 bits, so ids 256 apart share a first photo byte.
		note.set("score", id + 0.5);
		note.set("created", new Date(1765000000000L + id));
		note.set("photo", new byte[] { (byte) id, 2, 3 });
		return note;
	}
}
