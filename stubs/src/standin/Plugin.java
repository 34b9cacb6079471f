// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.intellij.openapi.actionSystem.AnAction;

/**
 * Loads a plug-in as IDEA does: its classes/ folder and lib/*.jar in a class loader of its own, which
 * defines the plug-in's classes before asking its parent; its parts come from classes/META-INF/plugin.xml.
 */
public class Plugin extends URLClassLoader {
    final List<Class<?>> projectComponents = new ArrayList<>();
    final Map<String, AnAction> actions = new LinkedHashMap<>();

    Plugin(File folder) throws Exception {
        super(urls(folder), Plugin.class.getClassLoader());
        Element root = new SAXBuilder().build(new File(folder, "classes/META-INF/plugin.xml")).getRootElement();
        // A plugin.xml without project-components or actions fails here with a
        // NullPointerException, unlike IDEA, where both are optional.
        for (Object component : root.getChild("project-components").getChildren("component")) {
            projectComponents.add(loadClass(((Element) component).getChildTextTrim("implementation-class")));
        }
        for (Object action : root.getChild("actions").getChildren("action")) {
            Element element = (Element) action;
            actions.put(element.getAttributeValue("id"),
                        (AnAction) loadClass(element.getAttributeValue("class")).getDeclaredConstructor().newInstance());
        }
    }

    private static URL[] urls(File folder) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        urls.add(new File(folder, "classes").toURI().toURL());
        File[] jars = new File(folder, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            urls.add(jar.toURI().toURL());
        }
        return urls.toArray(new URL[0]);
    }

    /** The class path of the plug-in, as IDEA's plug-in class loader lists it. */
    public List<URL> getUrls() {
        return Arrays.asList(getURLs());
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null && !name.startsWith("java")) {
            try {
                loaded = findClass(name);
            } catch (ClassNotFoundException notInPlugin) {
                // the IDE's class
            }
        }
        return loaded != null ? loaded : super.loadClass(name, resolve);
    }
}
