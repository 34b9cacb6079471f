/*
 * Drives the AspectJ settings page end to end on a demo project whose app module holds Hello,
 * Trace and the AspectJ runtime jar, written to a temporary folder before each test. A workspace
 * file sets the saved state before opening, and the page is the project's component whose class
 * comes through the IDE's class loader. Tests find Swing widgets by walking the component tree and
 * press them. They then check what the list shows, whether the page counts as modified, what a
 * make produces and what the workspace file holds after close. Further tests cover aspects read
 * from jars and a search that is cancelled.
 */
package se.garnevex.intellij.aop.aspectj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestProjects.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.bcel.BcelWorld;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.intellij.openapi.options.Configurable;

import standin.Idea;
import standin.Progress;
import standin.StandInProject;

/** The "AspectJ weaver" settings page and its search for aspects, on the component the stand-in IDE created. */
public class AspectJSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File app;

    @Before
    public void project() throws Exception {
        // Idea.OUTPUT outlives each test, so clearing it keeps earlier messages out of the
        // contains checks.
        Idea.OUTPUT.clear();
        dir = tmp.newFolder("demo");
        app = new File(dir, "app");
        write(app, "src/demo/Hello.java", HELLO);
        write(app, "src/demo/Trace.java", TRACE);
        copy(jarOf(Aspect.class), new File(app, "lib"));
    }

    @Test
    public void pageShowsTheSavedStateAndAppliesOnlyWhatIsApplied() throws Exception {
        // The saved state has weaving off, demo.Other without an enabled attribute and demo.Trace
        // enabled.
        write(dir, "demo.iws", workspace(component("aspectj.AspectJProjectComponent", setting("isActivated", false)
                + "<aspect className=\"demo.Other\">file:/other/Other.class</aspect>"
                + "<aspect className=\"demo.Trace\" enabled=\"true\">file:/trace/Trace.class</aspect>")));
        StandInProject project = StandInProject.open(dir, Idea.start());
        Configurable page = settingsOf(project);

        JComponent screen = page.createComponent();
        JCheckBox enabled = (JCheckBox) find(screen, JCheckBox.class).get(0);
        JList aspects = (JList) find(screen, JList.class).get(0);
        assertFalse(enabled.isSelected());
        // The list shows class names in saved order, and the ticks mirror the enabled attribute,
        // false for Other and true for Trace.
        assertEquals(Arrays.asList("demo.Other", "demo.Trace"), items(aspects));
        assertEquals(Arrays.asList(false, true), ticks(aspects));
        assertFalse(page.isModified());

        // Clicking row 0 flips its tick from false to true, which marks the page modified.
        click(aspects, 0);
        assertEquals(Arrays.asList(true, true), ticks(aspects));
        assertTrue(page.isModified());
        page.disposeUIResources();

        // A component created after disposing shows the saved state again, so the unapplied click
        // is dropped and row 0 is unticked once more.
        screen = page.createComponent();
        assertEquals(Arrays.asList(false, true), ticks((JList) find(screen, JList.class).get(0)));
        enabled = (JCheckBox) find(screen, JCheckBox.class).get(0);
        enabled.setSelected(true);
        assertTrue(page.isModified());
        page.apply();
        assertFalse(page.isModified());
        // Applying with the checkbox on puts the AspectJ weaver after the wrapped Java compiler.
        assertEquals(Arrays.asList("Wrapped Java Compiler", "AspectJ weaver"), compilers(project));
        page.disposeUIResources();

        project.close();
        // The workspace is written on close: the activation is saved, and Other still has no
        // enabled attribute while Trace keeps its own.
        String saved = read(project.workspaceFile());
        assertTrue(saved, saved.contains("isActivated\" value=\"true\""));
        assertTrue(saved, saved.contains("<aspect className=\"demo.Other\">"));
        assertTrue(saved, saved.contains("<aspect className=\"demo.Trace\" enabled=\"true\">"));
    }

    /** Aspects in output folders and in library jars are found, and the weaver then weaves with them. */
    @Test
    public void searchListsAspectsOfOutputFoldersAndJarsThatMakeThenWeaves() throws Exception {
        // The tools module holds an annotation-style aspect advising demo.Hello.greet; it is
        // compiled, packed into app/lib and then deleted, so the aspect can only be found in the
        // jar.
        File tools = new File(dir, "tools");
        write(tools, "src/tools/Timer.java", "package tools;\n"
                + "@org.aspectj.lang.annotation.Aspect public class Timer {\n"
                + "    @org.aspectj.lang.annotation.Before(\"execution(* demo.Hello.greet(..))\")\n"
                + "    public void time() { System.out.println(\"advice: timer\"); }\n"
                + "}\n");
        copy(jarOf(Aspect.class), new File(tools, "lib"));
        // The saved list holds only gone.Old, whose class file does not exist, and it is absent
        // from the list after the search.
        write(dir, "demo.iws", workspace(component("aspectj.AspectJProjectComponent",
                "<aspect className=\"gone.Old\" enabled=\"true\">file:/gone/Old.class</aspect>")));
        StandInProject compiling = StandInProject.open(dir, Idea.start());
        // Toggling on and making compiles both modules, producing tools/out for the jar and
        // app/out with demo.Trace for the search.
        compiling.runAction("ToggleAspectJ");
        compiling.make();
        File timerJar = new File(app, "lib/tools.jar");
        // Runs the JDK's jar tool as a module, packing the tools package of tools/out into
        // app/lib/tools.jar.
        java("-m", "jdk.jartool/sun.tools.jar.Main", "cf", timerJar.getPath(), "-C", new File(tools, "out").getPath(), "tools");
        deleteTree(tools);

        StandInProject project = StandInProject.open(dir, Idea.start());
        Configurable page = settingsOf(project);
        JComponent screen = page.createComponent();
        search(screen);
        assertTrue(Idea.OUTPUT.contains("MESSAGE: Note! Aspects must be compiled before they are found."));
        JList aspects = (JList) find(screen, JList.class).get(0);
        // The search finds demo.Trace in app's output folder and tools.Timer in the jar, both
        // ticked, and the list change marks the page modified.
        assertEquals(Arrays.asList("demo.Trace", "tools.Timer"), items(aspects));
        assertEquals(Arrays.asList(true, true), ticks(aspects));
        assertTrue(page.isModified());
        ((JCheckBox) find(screen, JCheckBox.class).get(0)).setSelected(true);
        page.apply();

        // With weaving switched on and applied, make weaves both aspects into Hello, and running
        // it with the runtime and Timer jars prints each advice and then the program's last line.
        project.make();
        String run = java("-cp", classpath(new File(app, "out"), new File(app, "lib/" + jarOf(Aspect.class).getName()), timerJar), "demo.Hello");
        assertTrue(run, run.contains("advice: timer\n") && run.contains("advice: before greet 2\n") && run.endsWith("\nhello x2\n"));
        project.close();
        assertTrue(read(project.workspaceFile()).contains("<aspect className=\"tools.Timer\" enabled=\"true\">jar://"
                + timerJar.toURI().toURL() + "!/tools/Timer.class</aspect>"));
    }

    @Test
    public void cancelledSearchKeepsTheKnownAspects() throws Exception {
        write(dir, "demo.iws", workspace(component("aspectj.AspectJProjectComponent",
                "<aspect className=\"demo.Other\" enabled=\"true\">file:/other/Other.class</aspect>")));
        Configurable page = settingsOf(StandInProject.open(dir, Idea.start()));
        JComponent screen = page.createComponent();
        // Progress.cancelled is a static flag, so it is reset in finally to keep later tests from
        // starting cancelled.
        Progress.cancelled = true;
        try {
            search(screen);
        } finally {
            Progress.cancelled = false;
        }
        // A cancelled search keeps the list as loaded and the page unmodified.
        assertEquals(Arrays.asList("demo.Other"), items((JList) find(screen, JList.class).get(0)));
        assertFalse(page.isModified());
    }

    @Test
    public void readAspectReadsClassFilesAndJarEntries() throws Exception {
        StandInProject.open(dir, Idea.start()).make();
        File jar = new File(tmp.getRoot(), "classes.jar");
        java("-m", "jdk.jartool/sun.tools.jar.Main", "cf", jar.getPath(), "-C", new File(app, "out").getPath(), "demo");

        ReferenceType trace = AspectFinder.readAspect(new File(app, "out/demo/Trace.class").toURI().toURL().toString(), new BcelWorld());
        assertTrue(trace.isAspect());
        ReferenceType inJar = AspectFinder.readAspect("jar://" + jar.toURI().toURL() + "!/demo/Trace.class", new BcelWorld());
        assertEquals("demo.Trace", inJar.getName());
        assertTrue(inJar.isAspect());
        // A class that is no aspect is still read, with isAspect false, and a missing jar entry or
        // class file yields null.
        assertFalse(AspectFinder.readAspect("jar://" + jar.toURI().toURL() + "!/demo/Hello.class", new BcelWorld()).isAspect());
        assertNull(AspectFinder.readAspect("jar://" + jar.toURI().toURL() + "!/demo/Missing.class", new BcelWorld()));
        assertNull(AspectFinder.readAspect(new File(app, "out/demo/Missing.class").toURI().toURL().toString(), new BcelWorld()));
    }

    private static Configurable settingsOf(StandInProject project) throws Exception {
        // The class is loaded through the IDE's loader so that the lookup uses the same Class
        // object as the project's component, not this test's copy.
        return (Configurable) project.getComponent(Idea.start().loadClass(AspectJProjectComponent.class.getName()));
    }

    /**
     * Clicks the first button, in depth-first order, labelled with the search text; get() throws
     * if there is none.
     */
    private static void search(JComponent screen) {
        ((AbstractButton) find(screen, AbstractButton.class).stream()
                .filter(b -> "Search for aspects...".equals(((AbstractButton) b).getText())).findFirst().get()).doClick();
    }

    /**
     * Collects, depth first, every descendant that is an instance of type, searching a match's own
     * children too.
     */
    private static List<Component> find(Container container, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(child);
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    private static List<Object> items(JList list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
        return items;
    }

    /**
     * Reads each row's tick from the component the cell renderer returns for it, not selected and
     * not focused, which must be a JCheckBox.
     */
    private static List<Boolean> ticks(JList list) {
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            ticks.add(((JCheckBox) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)).isSelected());
        }
        return ticks;
    }

    /**
     * A single MOUSE_CLICKED one pixel inside the row's top-left corner, passed by dispatchEvent
     * to the list's listeners at once.
     */
    private static void click(JList list, int row) {
        Point point = list.indexToLocation(row);
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, point.x + 1, point.y + 1, 1, false));
    }

    /**
     * Children are deleted first because File.delete does not remove a directory that still has
     * entries, and listFiles gives null for a plain file, treated here as no children.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) deleteTree(child);
        file.delete();
    }
}
