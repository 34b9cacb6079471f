/*
 * Exercises the AspectJ toggle action and weaving on a project whose app module holds Hello and
 * the AspectJ runtime jar, recreated in a temporary folder before each test. Tests toggle weaving,
 * make, run the built Hello on a separate JVM with the output folder and runtime jar on the class
 * path, and inspect the workspace file saved on close.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestProjects.*;

import java.io.File;
import java.util.Arrays;

import org.aspectj.lang.annotation.Aspect;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AspectJ jobs, run as the user runs them: through the stand-in IDE with the plug-in from target/. */
public class AspectJJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File app;
    private String runClasspath;

    @BeforeClass
    public static void startIdea() throws Exception {
        Idea.start();
    }

    @Before
    public void project() throws Exception {
        Idea.OUTPUT.clear();
        dir = tmp.newFolder("demo");
        app = new File(dir, "app");
        write(app, "src/demo/Hello.java", HELLO);
        File runtime = copy(jarOf(Aspect.class), new File(app, "lib"));
        // The run class path is app's output folder followed by the runtime jar as copied into
        // app/lib.
        runClasspath = classpath(new File(app, "out"), runtime);
    }

    @Test
    public void toggleSwitchesWeavingOnAndOff() throws Exception {
        StandInProject project = StandInProject.open(dir, Idea.start());
        // Turning weaving on adds the weaver after the wrapped Java compiler and posts a hint
        // about searching for aspects.
        project.runAction("ToggleAspectJ");
        assertEquals(Arrays.asList("Wrapped Java Compiler", "AspectJ weaver"), compilers(project));
        assertTrue(Idea.OUTPUT.contains("MESSAGE: If aspects are not compiled by this project,\n"
                                        + "you must search for them in the project settings."));

        // Run with null as its second argument, the action leaves the compilers unchanged.
        project.runAction("ToggleAspectJ", null);
        assertEquals(Arrays.asList("Wrapped Java Compiler", "AspectJ weaver"), compilers(project));

        // A further plain run turns weaving off again, leaving only the wrapped Java compiler.
        project.runAction("ToggleAspectJ");
        assertEquals(Arrays.asList("Wrapped Java Compiler"), compilers(project));
    }

    @Test
    public void makeWeavesAndRecordsNewAspectsThatTheWorkspaceKeeps() throws Exception {
        write(app, "src/demo/Trace.java", TRACE);
        StandInProject project = StandInProject.open(dir, Idea.start());
        project.runAction("ToggleAspectJ");
        project.make();
        // Hello and Trace are both woven, giving a count of 2 items.
        assertTrue(Idea.OUTPUT.contains("INFORMATION: AspectJ: Weaving 2 items(s)"));
        assertEquals("advice: before greet 2\nhello x2\n", java("-cp", runClasspath, "demo.Hello"));
        project.close();
        String saved = read(project.workspaceFile());
        // The saved form has a space before the closing />, so the expected setting is rewritten
        // to match it.
        assertTrue(saved, saved.contains(setting("isActivated", true).replace("/>", " />")));
        assertTrue(saved, saved.contains("<aspect className=\"demo.Trace\" enabled=\"true\">"
                                         + new File(app, "out/demo/Trace.class").toURI().toURL() + "</aspect>"));

        // Reopening restores both compilers from the workspace, and closing again writes exactly
        // the same text.
        StandInProject reopened = StandInProject.open(dir, Idea.start());
        assertEquals(Arrays.asList("Wrapped Java Compiler", "AspectJ weaver"), compilers(reopened));
        reopened.close();
        assertEquals(saved, read(project.workspaceFile()));
    }

    /** Around advice of an aspect that is not woven with the class needs a closure class, written beside the class. */
    @Test
    public void aroundAdviceFromElsewhereWritesItsClosure() throws Exception {
        // The Around aspect is compiled in a separate project and listed in demo's workspace by
        // its class file URL, so it is woven into Hello without being compiled with it.
        File tools = tmp.newFolder("tools");
        write(tools, "lib/src/tools/Around.java", "package tools;\n"
                + "@org.aspectj.lang.annotation.Aspect public class Around {\n"
                + "    @org.aspectj.lang.annotation.Around(\"execution(* demo.Hello.greet(..))\")\n"
                + "    public Object around(org.aspectj.lang.ProceedingJoinPoint jp) throws Throwable { return jp.proceed(); }\n"
                + "}\n");
        copy(jarOf(Aspect.class), new File(tools, "lib/lib"));
        StandInProject.open(tools, Idea.start()).make();
        write(dir, "demo.iws", workspace(component("aspectj.AspectJProjectComponent", setting("isActivated", true)
                + "<aspect className=\"tools.Around\" enabled=\"true\">" + new File(tools, "lib/out/tools/Around.class").toURI().toURL() + "</aspect>")));
        StandInProject.open(dir, Idea.start()).make();
        // Weaving the around advice must leave the closure class Hello$AjcClosure1 in app's output
        // folder beside Hello.
        assertTrue(Idea.OUTPUT.toString(), new File(app, "out/demo/Hello$AjcClosure1.class").isFile());
    }

    @Test
    public void disabledAspectIsNotApplied() throws Exception {
        write(app, "src/demo/Trace.java", TRACE);
        // Trace is listed without the enabled attribute, so it stays disabled and the built Hello
        // prints no advice.
        write(dir, "demo.iws", workspace(component("aspectj.AspectJProjectComponent", setting("isActivated", true)
                + "<aspect className=\"demo.Trace\">" + new File(app, "out/demo/Trace.class").toURI().toURL() + "</aspect>")));
        StandInProject project = StandInProject.open(dir, Idea.start());
        project.make();
        assertEquals("hello x2\n", java("-cp", runClasspath, "demo.Hello"));
    }
}
