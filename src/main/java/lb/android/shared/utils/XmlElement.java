/*
 * A node of a parsed XML tree with name, text value, attribute bundle and child list; the
 * two-argument constructor leaves atts null.
 */
package lb.android.shared.utils;

import android.os.Bundle;

import java.util.ArrayList;

public class XmlElement {
	public String name;
	public String value;
	public Bundle atts;
	public ArrayList<XmlElement> children;
	public XmlElement(String name, String value){
		this.name = name;
		this.value = value;
		this.children = new ArrayList<XmlElement>();
	}

	public XmlElement(String name, String value, Bundle atts){
		this.name = name;
		this.value = value;
		this.atts = atts;
		this.children = new ArrayList<XmlElement>();
	}
}
