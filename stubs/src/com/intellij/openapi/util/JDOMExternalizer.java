// Stand-in for IntelliJ IDEA 6 (not the real IDE): the IDE's JDOMExternalizer, built against JDOM 1.0.
// The openapi 6.0.5 jar served on Maven Central calls Element.addContent(Element), which JDOM 1.0 (the
// JDOM the plug-in is built against) does not have; this class comes first on the stand-in's class path.
package com.intellij.openapi.util;

import org.jdom.Element;

/** Each value is a child {@code <setting name="..." value="..."/>} of the component's element. */
public class JDOMExternalizer {
    public static void write(Element root, String name, String value) {
        root.addContent(new Element("setting").setAttribute("name", name).setAttribute("value", value == null ? "" : value));
    }

    public static void write(Element root, String name, boolean value) {
        write(root, name, Boolean.toString(value));
    }

    public static boolean readBoolean(Element root, String name) {
        return Boolean.valueOf(readString(root, name)).booleanValue();
    }

    public static String readString(Element root, String name) {
        for (Object setting : root.getChildren("setting")) {
            if (name.equals(((Element) setting).getAttributeValue("name"))) return ((Element) setting).getAttributeValue("value");
        }
        return null;
    }
}
