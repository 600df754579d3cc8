/*
 * Builds City objects from an XML stream by reflection. readXML parses the whole document with DOM
 * and hands each city element to toCity. toCity copies every attribute, and then the text of every
 * child element, into the City String field with the same name. Any exception stops reading and
 * returns the cities gathered so far, so a null stream or unparseable XML gives an empty list.
 */
package com.elratia.android.taxi.passenger.util;

import com.elratia.android.taxi.passenger.entity.City;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the city list XML: one City per &lt;city&gt; element. Attributes and child elements
 * whose names match a String field of City fill that field.
 */
public class DomXMLReader {

	public static List<City> readXML(InputStream inStream) {
		List<City> cities = new ArrayList<City>();
		if (inStream == null) {
			return cities;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(inStream).getDocumentElement();
			// getElementsByTagName searches all descendants in document order, so city elements
			// nested at any depth are read too.
			NodeList nodes = root.getElementsByTagName("city");
			for (int i = 0; i < nodes.getLength(); i++) {
				cities.add(toCity((Element) nodes.item(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cities;
	}

	private static City toCity(Element element) {
		City city = new City();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			setField(city, a.getNodeName(), a.getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			// Only element children count, so whitespace text between them is skipped; children
			// are applied after the attributes, so a child overrides an attribute of the same
			// name.
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				setField(city, c.getNodeName(), c.getTextContent());
			}
		}
		return city;
	}

	private static void setField(City city, String name, String value) {
		try {
			// getDeclaredField sees only fields declared in City itself, not inherited ones;
			// unknown names are ignored.
			Field f = City.class.getDeclaredField(name);
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())
					&& !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				// Values are trimmed, so indented child text such as a newline and spaces around a
				// name do not end up in the field.
				f.set(city, value == null ? null : value.trim());
			}
		} catch (NoSuchFieldException e) {
			// City keeps no such value
		} catch (IllegalAccessException e) {
			// ignore
		}
	}
}
