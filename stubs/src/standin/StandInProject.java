// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * A project opened from a directory: each subfolder holding src/ is a module (content root the folder,
 * source root src/, output out/, libraries lib/*.jar, module file NAME.iml). The state of the
 * plug-in's project components is kept in the workspace file DIR/DIRNAME.iws.
 */
public abstract class StandInProject implements Project {
    private final File dir;
    private final Plugin plugin;
    private final Module[] modules;
    private final Make compilerManager = Stub.create(Make.class, this);
    private final ModuleManager moduleManager = Stub.create(Modules.class, this);
    private final Map<Class<?>, ProjectComponent> components = new LinkedHashMap<>();

    StandInProject(File dir, Plugin plugin) {
        this.dir = dir.getAbsoluteFile();
        this.plugin = plugin;
        List<Module> found = new ArrayList<>();
        File[] folders = this.dir.listFiles(folder -> new File(folder, "src").isDirectory());
        for (File folder : folders == null ? new File[0] : folders) {
            found.add(Stub.create(StandInModule.class, this, folder));
        }
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        modules = found.toArray(new Module[0]);
    }

    /** Opens the project: creates, initialises and reads the plug-in's project components, then opens them. */
    public static StandInProject open(File dir, Plugin plugin) throws Exception {
        StandInProject project = Stub.create(StandInProject.class, dir, plugin);
        Element workspace = project.workspaceFile().exists()
                ? new SAXBuilder().build(project.workspaceFile()).getRootElement() : new Element("project");
        for (Class<?> type : plugin.projectComponents) {
            ProjectComponent component = (ProjectComponent) type.getConstructor(Project.class).newInstance(project);
            project.components.put(type, component);
            component.initComponent();
        }
        for (ProjectComponent component : project.components.values()) {
            Element state = project.stateOf(workspace, component);
            if (state != null && component instanceof JDOMExternalizable) {
                ((JDOMExternalizable) component).readExternal(state);
            }
        }
        for (ProjectComponent component : project.components.values()) {
            component.projectOpened();
        }
        return project;
    }

    /** Saves the workspace, as IDEA does before it closes a project, then closes and disposes the components. */
    public void close() throws Exception {
        Element workspace = new Element("project");
        for (ProjectComponent component : components.values()) {
            if (component instanceof JDOMExternalizable) {
                Element state = new Element("component").setAttribute("name", component.getComponentName());
                ((JDOMExternalizable) component).writeExternal(state);
                workspace.addContent(state);
            }
        }
        try (OutputStream out = new FileOutputStream(workspaceFile())) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(workspace), out);
        }
        for (ProjectComponent component : components.values()) {
            component.projectClosed();
        }
        for (ProjectComponent component : components.values()) {
            component.disposeComponent();
        }
    }

    private Element stateOf(Element workspace, ProjectComponent component) {
        for (Object child : workspace.getChildren("component")) {
            if (component.getComponentName().equals(((Element) child).getAttributeValue("name"))) return (Element) child;
        }
        return null;
    }

    public File workspaceFile() {
        return new File(dir, dir.getName() + ".iws");
    }

    /** Invokes the plug-in action registered under this id, with this project in the data context. */
    public void runAction(String id) {
        runAction(id, this);
    }

    public void runAction(String id, Project project) {
        if (!plugin.actions.containsKey(id)) throw new IllegalArgumentException("no action " + id + " in plugin.xml");
        // The data context answers only the project key and gives null for every other key, and
        // the event carries no input event; in IDEA the context an action sees can also supply
        // other data, such as the current module or editor.
        plugin.actions.get(id).actionPerformed(new AnActionEvent(null, key -> DataConstants.PROJECT.equals(key) ? project : null,
                                                                 "MainMenu", new Presentation(), null, 0));
    }

    public void make() {
        compilerManager.make();
    }

    public void showSettings() {
        Settings.show(components.values());
    }

    public String getName() {
        return dir.getName();
    }

    public <T> T getComponent(Class<T> type) {
        if (type == CompilerManager.class) return type.cast(compilerManager);
        if (type == ModuleManager.class) return type.cast(moduleManager);
        // Only CompilerManager, ModuleManager and the plug-in's own project components are found
        // here; any other type, including IDEA's other platform project components, gives null.
        return type.cast(components.get(type));
    }

    public boolean hasComponent(Class type) {
        return getComponent(type) != null;
    }

    Module[] modules() {
        return modules;
    }

    abstract static class Modules extends ModuleManager {
        private final StandInProject project;

        Modules(StandInProject project) {
            this.project = project;
        }

        public Module[] getModules() {
            return project.modules.clone();
        }

    }

    abstract static class StandInModule implements Module {
        private final StandInProject project;
        final File dir;
        private final ModuleRootManager roots = Stub.create(Roots.class, this);

        StandInModule(StandInProject project, File dir) {
            this.project = project;
            this.dir = dir;
        }

        public String getName() {
            return dir.getName();
        }

        public Project getProject() {
            return project;
        }

        public VirtualFile getModuleFile() {
            return LocalFiles.file(new File(dir, getName() + ".iml"));
        }

        public <T> T getComponent(Class<T> type) {
            // Only ModuleRootManager is served; every other module component type gives null.
            return type == ModuleRootManager.class ? type.cast(roots) : null;
        }

        File output() {
            return new File(dir, "out");
        }

        File[] libraries() {
            File[] jars = new File(dir, "lib").listFiles((folder, name) -> name.endsWith(".jar"));
            return jars == null ? new File[0] : jars;
        }

        public String toString() {
            return getName();
        }
    }

    abstract static class Roots extends ModuleRootManager {
        private final StandInModule module;

        Roots(StandInModule module) {
            this.module = module;
        }

        public Module getModule() {
            return module;
        }

        /** CLASSES_AND_OUTPUT: the output folder, the libraries, then the JDK's class roots. */
        public String[] getUrls(OrderRootType type) {
            // Only CLASSES_AND_OUTPUT is answered, and any other root type throws. IDEA's
            // ModuleRootManager returns URLs for the other order root types as well, such as
            // SOURCES.
            if (type != OrderRootType.CLASSES_AND_OUTPUT) throw new UnsupportedOperationException("roots of type " + type);
            List<String> urls = new ArrayList<>();
            urls.add("file://" + path(module.output()));
            for (File jar : module.libraries()) {
                urls.add("jar://" + path(jar) + "!/");
            }
            // The JDK adds a single class root here, the running JDK's jrt-fs.jar, rather than one
            // root per JDK jar as IDEA lists them.
            urls.add("jar://" + path(new File(System.getProperty("java.home"), "lib/jrt-fs.jar")) + "!/");
            return urls.toArray(new String[0]);
        }

        public ProjectJdk getJdk() {
            return Stub.create(Jdk.class);
        }

        public VirtualFile getCompilerOutputPath() {
            return LocalFiles.file(module.output());
        }

        public VirtualFile[] getSourceRoots() {
            return LocalFiles.files(new File(module.dir, "src"));
        }

        public VirtualFile[] getContentRoots() {
            return LocalFiles.files(module.dir);
        }
    }

    /** The JDK this runs on; its bin path may be a wrapper folder named by idea.jdk.bin. */
    abstract static class Jdk implements ProjectJdk {
        public String getVersionString() {
            return System.getProperty("java.version");
        }

        public String getHomePath() {
            return System.getProperty("java.home");
        }

        public String getBinPath() {
            return System.getProperty("idea.jdk.bin", getHomePath() + File.separator + "bin");
        }

        public Object clone() {
            return this;
        }
    }

    static String path(File file) {
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }
}
