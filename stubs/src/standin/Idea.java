// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestDialog;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFileManager;

/**
 * The application: starts once, loads the plug-in, and runs the start command
 * {@code idea PROJECT_DIR [STEP...]}, a step being an action id of the plug-in, "make" or "settings".
 */
public abstract class Idea implements Application {
    /** The IDEA 6.0.5 build this stands in for. */
    public static final String BUILD = "6180";

    /** Every message shown and every compile message, as printed. */
    public static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());

    private static Plugin plugin;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: idea PROJECT_DIR [ACTION_ID | make | settings]...");
            System.exit(2);
        }
        StandInProject project = StandInProject.open(new File(args[0]), start());
        for (int i = 1; i < args.length; i++) {
            print("> " + args[i]);
            if ("make".equals(args[i])) {
                project.make();
            } else if ("settings".equals(args[i])) {
                project.showSettings();
            } else {
                project.runAction(args[i]);
            }
        }
        project.close();
        System.exit(0);
    }

    /** Starts the application and loads the plug-in from the folder named by idea.plugin.path. */
    public static synchronized Plugin start() throws Exception {
        if (plugin == null) {
            Logger.setFactory(name -> Stub.create(PrintingLogger.class, name));
            new ApplicationManager() {{ ourApplication = Stub.create(Idea.class); }};
            // Messages.setTestDialog itself is for IDEA's unit test mode only.
            Field testDialog = Messages.class.getDeclaredField("ourTestImplementation");
            testDialog.setAccessible(true);
            // Instead of showing a dialog, every message is printed and answered with 0.
            testDialog.set(null, (TestDialog) message -> {
                print("MESSAGE: " + message);
                return 0;
            });
            plugin = new Plugin(new File(System.getProperty("idea.plugin.path", "target")));
        }
        return plugin;
    }

    static void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    public <T> T getComponent(Class<T> type) {
        if (type == ProgressManager.class) return type.cast(Progress.MANAGER);
        if (type == VirtualFileManager.class) return type.cast(LocalFiles.MANAGER);
        if (type == ApplicationInfo.class) return type.cast(Stub.create(Info.class));
        if (type == PathMacros.class) return type.cast(Stub.create(NoPathMacros.class));
        return null;
    }

    /**
     * IDEA takes the application read lock before running a read action; here the action runs at
     * once on the calling thread, with no lock.
     */
    public void runReadAction(Runnable action) {
        action.run();
    }

    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    public boolean isHeadlessEnvironment() {
        return true;
    }

    public boolean isUnitTestMode() {
        return false;
    }

    abstract static class Info extends ApplicationInfo {
        public String getBuildNumber() {
            return BUILD;
        }
    }

    /** No path macros are defined. */
    abstract static class NoPathMacros extends PathMacros {
        public Set<String> getAllMacroNames() {
            return Collections.emptySet();
        }
    }

    /** Prints to stderr; debug output only with -Didea.debug=true. */
    abstract static class PrintingLogger extends Logger {
        private final String name;

        PrintingLogger(String name) {
            this.name = name.substring(name.lastIndexOf('.') + 1);
        }

        public boolean isDebugEnabled() {
            return Boolean.getBoolean("idea.debug");
        }

        public void debug(String message) {
            if (isDebugEnabled()) System.err.println("[DEBUG] " + name + ": " + message);
        }

        public void debug(Throwable t) {
            debug(String.valueOf(t));
        }

        public void info(String message) {
            info(message, null);
        }

        public void info(String message, Throwable t) {
            log("INFO", message, t);
        }

        public void warn(String message, Throwable t) {
            log("WARN", message, t);
        }

        public void error(String message, Throwable t, String... details) {
            log("ERROR", message, t);
        }

        /**
         * The level is ignored; debug output depends only on the idea.debug system property.
         */
        public void setLevel(Level level) {
        }

        private void log(String level, String message, Throwable t) {
            System.err.println("[" + level + "] " + name + ": " + message);
            if (t != null) t.printStackTrace();
        }
    }
}
