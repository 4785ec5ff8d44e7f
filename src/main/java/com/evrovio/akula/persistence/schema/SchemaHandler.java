/*
 * Turns SAX callbacks from a schema document into builder calls. Each AKField start tag is read
 * from its attributes and added at once. An AKIndex collects its id, then the id of every name
 * element inside its fieldNames, and is added only when its end tag arrives. Per-element state
 * lives in fields between callbacks, so tags must arrive in document order.
 */
package com.evrovio.akula.persistence.schema;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that feeds fields and indexes read from schema XML into an
 * {@link AKSchemaBuilder}.
 */
class SchemaHandler extends DefaultHandler {

	String elementValue = null;
	
	Boolean elementOn = false;
	
	private boolean processingFieldNames;
	
	private String currentFieldName;
	
	private AKField.FieldType currentFieldType;
	
	private int currentFieldOptions;
	
	private String currentIndexName;
	
	private ArrayList<String> indexFieldNames;
	
	AKSchemaBuilder builder;
	
	public SchemaHandler(AKSchemaBuilder builder) {
		super();
		this.builder = builder;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		elementOn = true;
		
		if (qName.equals("AKField")) {
		
			for (int i = 0; i < attributes.getLength(); i++) {
				
				String attributeName = attributes.getLocalName(i);
				String attributeValue = attributes.getValue(i);
				
				if (attributeName.equals("id")) {
					currentFieldName = attributeValue;
				} else if (attributeName.equals("type")) {
					// valueOf throws on an unknown type name. A missing type leaves null, which
					// AKField turns into STRING.
					currentFieldType = AKField.FieldType.valueOf(attributeValue);
				} else if (attributeName.equals("isKey")) {
					
					if (Boolean.valueOf(attributeValue)) {
						// KEY sets the not-null bit as well, so isKey="true" with
						// isNullable="true" still gives a non-nullable field.
						currentFieldOptions |= AKField.KEY;
					}
					
				} else if (attributeName.equals("isNullable")) {
					
					boolean isNullable = Boolean.valueOf(attributeValue);
					
					if (!isNullable) {
						currentFieldOptions |= AKField.NOT_NULL;
					}
				}	
			}
			
			// A missing id leaves the name null, so AKField throws. A repeated id makes addField
			// throw.
			builder.addField(new AKField(currentFieldName, currentFieldType, currentFieldOptions));
			// The name, type and options are reset after the add so they do not carry over to the
			// next AKField.
			currentFieldName = null;
			currentFieldType = null;
			currentFieldOptions = AKField.NO_OPTIONS;
			
		} else if (qName.equals("AKIndex")) {
			
			// Reset so an AKIndex without an id does not reuse the previous index's name; AKIndex
			// then rejects the null name.
			currentIndexName = null;
			for (int i = 0; i < attributes.getLength(); i++) {
				
				String attributeName = attributes.getLocalName(i);
				String attributeValue = attributes.getValue(i);
				
				if (attributeName.equals("id")) {
					
					currentIndexName = attributeValue;
				} 
			}
			indexFieldNames = new ArrayList<String>();
			
		} else if (qName.equals("fieldNames")) {
			
			processingFieldNames = true;
			
		} else if (qName.equals("name")) {
			
			// Name elements outside a fieldNames element are ignored.
			if (processingFieldNames) {
				for (int i = 0; i < attributes.getLength(); i++) {
					
					String attributeName = attributes.getLocalName(i);
					String attributeValue = attributes.getValue(i);
					
					if (attributeName.equals("id")) {
						indexFieldNames.add(attributeValue);
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		elementOn = false;
		
		if (qName.equals("AKIndex")) {
			
			// An index with no name elements gives AKIndex zero fields, and it throws. Whether the
			// fields exist is checked only later, in toSchema.
			AKIndex index = new AKIndex(currentIndexName, 
										  indexFieldNames.toArray(new String[indexFieldNames.size()]));
			
			builder.addIndex(index);
			
		} else if (qName.equals("fieldNames")) {
			processingFieldNames = false;
		}
	
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if (elementOn) {
			elementValue = new String(ch, start, length);
			elementOn = false;
		}

	}
		
}
