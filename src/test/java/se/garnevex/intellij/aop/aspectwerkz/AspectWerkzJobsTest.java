/*
 * Runs AspectWerkz weaving through make on projects written into a temporary folder. The aw module
 * holds a Counter, a Main that ticks it, a TraceAspect and an aop.xml binding before advice to
 * tick methods in package counter. The workspace file written before opening sets the activation,
 * fork and IDE build flags. Tests read the IDE's output for the definition found per module and
 * for weave results, and they run the woven Main on a separate JVM to see the advice print before
 * the program's own line.
 */
package se.garnevex.intellij.aop.aspectwerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.TestProjects.*;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Idea;
import standin.StandInProject;

/** AspectWerkz weaving on make, switched on by the saved state, through the stand-in IDE. */
public class AspectWerkzJobsTest {
    /**
     * Binds TraceAspect.beforeTick as before advice to the execution of any tick method of a class
     * in package counter, the only package the system includes.
     */
    private static final String AOP_XML = "<aspectwerkz><system id=\"demo\"><include package=\"counter\"/>"
            + "<aspect class=\"app.TraceAspect\">"
            + "<pointcut name=\"tick\" expression=\"execution(* counter.*.tick(..))\"/>"
            + "<advice name=\"beforeTick\" type=\"before\" bind-to=\"tick\"/>"
            + "</aspect></system></aspectwerkz>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File aw;

    @Before
    public void project() throws Exception {
        Idea.OUTPUT.clear();
        dir = tmp.newFolder("demo");
        aw = new File(dir, "aw");
        write(aw, "src/counter/Counter.java", "package counter; public class Counter { int count; public void tick() { count++; } }");
        write(aw, "src/app/Main.java", "package app; public class Main { public static void main(String[] args) {"
                + " new counter.Counter().tick(); System.out.println(\"ticked\"); } }");
        write(aw, "src/app/TraceAspect.java", "package app; public class TraceAspect {"
                + " public void beforeTick() { System.out.println(\"advice: before tick\"); } }");
        write(aw, "aop.xml", AOP_XML);
    }

    @Test
    public void inlineWeaveUsesTheModuleDefinition() throws Exception {
        write(dir, "plain/src/Plain.java", "public class Plain {}");
        // The plain module has no definition, so a warning is expected for it and an information
        // line for aw, with no error line at all.
        open(false).make();
        String definition = aw.getPath() + "/aop.xml";
        assertTrue(Idea.OUTPUT.contains("INFORMATION: AspectWerkz: Defintion file for module 'aw' found at " + definition));
        assertTrue(Idea.OUTPUT.contains("WARNING: AspectWerkz: No defintion file found in for module 'plain'. Try using a file."));
        assertFalse(Idea.OUTPUT.toString(), Idea.OUTPUT.stream().anyMatch(line -> line.startsWith("ERROR")));
        assertEquals("advice: before tick\nticked\n", runMain());
    }

    /** The forked JVM weaves each listed class; one it cannot weave is reported from its stderr. */
    @Test
    public void forkedWeaveRunsSingleClassWeaverInTheModuleJdk() throws Exception {
        // Its join point has a String parameter, and AspectWerkz 2.0 cannot read JDK 17's String class.
        write(aw, "src/counter/Label.java", "package counter; public class Label { public void tick(String s) {} }");
        // With fork on, the forked JVM's stdout comes back as INFORMATION lines with the AW:
        // prefix and its stderr as errors, so Label's failure is reported while Counter is still
        // woven.
        open(true).make();
        String out = aw.getPath() + "/out/";
        assertTrue(Idea.OUTPUT.toString(), Idea.OUTPUT.stream().anyMatch(line -> line.startsWith("INFORMATION: AW: ") && line.contains("Woven " + out + "counter/Counter.class")));
        assertTrue(Idea.OUTPUT.toString(), Idea.OUTPUT.stream().anyMatch(line -> line.startsWith("ERROR: AspectWerkz: ") && line.contains("Could not weave " + out + "counter/Label.class")));
        assertEquals("advice: before tick\nticked\n", runMain());
    }

    @Test
    public void forkFlagIsKeptUnderTheSameBuildAndResetUnderANewerOne() throws Exception {
        // Under the running build the saved fork flag stays true, but under the other build it is
        // saved as false, and in both cases the running build is saved in its place.
        String saved = savedAfterOpenAndClose(Idea.BUILD);
        assertTrue(saved, saved.contains("\"fork\" value=\"true\"") && saved.contains("\"ideaBuild\" value=\"" + Idea.BUILD + "\""));
        saved = savedAfterOpenAndClose("5131");
        assertTrue(saved, saved.contains("\"fork\" value=\"false\"") && saved.contains("\"ideaBuild\" value=\"" + Idea.BUILD + "\""));
    }

    /** Output folder (beside it, then META-INF in it), then source folders, then intellijaw.properties. */
    @Test
    public void definitionIsLookedUpInItsOrder() throws Exception {
        // Each module checks one step of the order: a's aop.xml beside its output folder wins over
        // out/META-INF, b's out/META-INF wins over src/META-INF, c's src/META-INF wins over its
        // properties file, d has only a properties file naming the external file, and e's
        // properties file lacks the key.
        write(dir, "a/src/A.java", "public class A {}");
        write(dir, "a/aop.xml", system("a"));
        write(dir, "a/out/META-INF/aop.xml", system("a2"));
        write(dir, "b/src/B.java", "public class B {}");
        write(dir, "b/out/META-INF/aop.xml", system("b"));
        write(dir, "b/src/META-INF/aop.xml", system("b2"));
        write(dir, "c/src/C.java", "public class C {}");
        write(dir, "c/src/META-INF/aop.xml", system("c"));
        File external = write(dir, "external/d.xml", system("d"));
        write(dir, "c/intellijaw.properties", "aspectwerkz.definition.file=" + external.getPath());
        write(dir, "d/src/D.java", "public class D {}");
        write(dir, "d/intellijaw.properties", "aspectwerkz.definition.file=" + external.getPath());
        write(dir, "e/src/E.java", "public class E {}");
        write(dir, "e/intellijaw.properties", "other.key=x");
        open(false).make();

        assertTrue(Idea.OUTPUT.contains(found("a", dir + "/a/aop.xml")));
        assertTrue(Idea.OUTPUT.contains(found("b", dir + "/b/out/META-INF/aop.xml")));
        assertTrue(Idea.OUTPUT.contains(found("c", dir + "/c/src/META-INF/aop.xml")));
        assertTrue(Idea.OUTPUT.contains(found("d", external.getPath())));
        assertTrue(Idea.OUTPUT.contains("WARNING: AspectWerkz: Found properties file for module 'e' but it did not contain property "
                                        + "aspectwerkz.definition.file (file://" + dir + "/e/intellijaw.properties:-1)"));
        assertTrue(Idea.OUTPUT.contains("WARNING: AspectWerkz: No defintion file found in for module 'e'. Try using a file."));
    }

    /**
     * Saves weaving on with the given fork flag and the running build, so the build check leaves
     * fork as given, then opens the project.
     */
    private StandInProject open(boolean fork) throws Exception {
        write(dir, "demo.iws", workspace(component("aspectwerkz.AspectWerkzProjectComponent",
                setting("isActivated", true) + setting("fork", fork) + setting("ideaBuild", Idea.BUILD))));
        return StandInProject.open(dir, Idea.start());
    }

    /**
     * Saves weaving off, fork on and the given build, opens and closes at once, and returns the
     * workspace as written on close.
     */
    private String savedAfterOpenAndClose(String build) throws Exception {
        write(dir, "demo.iws", workspace(component("aspectwerkz.AspectWerkzProjectComponent",
                setting("isActivated", false) + setting("fork", true) + setting("ideaBuild", build))));
        StandInProject project = StandInProject.open(dir, Idea.start());
        project.close();
        return read(project.workspaceFile());
    }

    /** Runs the woven classes with AspectWerkz (the plug-in's lib) and the definition. */
    private String runMain() throws Exception {
        // The aw output folder goes first so that the woven classes load, and each URL of the
        // IDE's class loader follows as a file path.
        StringBuilder classpath = new StringBuilder(new File(aw, "out").getPath());
        for (URL url : Idea.start().getUrls()) classpath.append(File.pathSeparator).append(new File(url.toURI()));
        // The --add-opens gives AspectWerkz deep reflective access to java.lang, and the
        // definition is passed in the system property SingleClassWeaver also reads.
        return java("--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Daspectwerkz.definition.file=" + new File(aw, "aop.xml"),
                    "-cp", classpath.toString(), "app.Main");
    }

    private static String system(String id) {
        return "<aspectwerkz><system id=\"" + id + "\"/></aspectwerkz>";
    }

    /**
     * Builds the information line expected for a module whose definition was found at the given
     * path, spelled exactly as the plug-in prints it.
     */
    private static String found(String module, String definition) {
        return "INFORMATION: AspectWerkz: Defintion file for module '" + module + "' found at " + definition;
    }
}
