/*
 * Utility functions that collect classpath entries for a project, a module or the plugin's own
 * class loader, convert between URLs, files and package names, read module JDK details, and run
 * work under a progress dialog. getProjectModules reads the module list inside a read action. The
 * project-level methods loop over that list and call the module-level ones for each module. Calls
 * whose target depends on the IDE's API are chosen at run time through reflection, and most
 * failures are logged rather than thrown.
 */
package se.garnevex.intellij;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ActionRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PluginUtils
{
    private static final Logger LOG = Logger.getInstance(PluginUtils.class.getName());
    
    /**
     * Concatenates each module's classpath in module order without removing duplicates, so an
     * entry shared by two modules appears twice.
     */
    public static final List getProjectClasspath(final Project project,
                                                 final boolean includeJdk)
            throws IOException {
       List output = new ArrayList();
        final Module[] modules = getProjectModules(project);
         for(int i = 0; i < modules.length; i++){
            output.addAll(getModuleClasspath(modules[i], includeJdk));
        }
        return output;
    }

  
    public static final List getModuleClasspath(final Module module, final boolean includeJdk)
            throws IOException {
        final ModuleRootManager pathManager = ModuleRootManager.getInstance(module);
        final String[] paths = pathManager.getUrls(OrderRootType.CLASSES_AND_OUTPUT);
        for (int j = 0; j < paths.length; j++) {
            if (paths[j].startsWith("file:")) {
                paths[j] = paths[j].substring(7);
            } else if (paths[j].startsWith("jar:")) {
                paths[j] = paths[j].substring(6, paths[j].length() -2);
            }
        }

        // A module without a JDK has no JDK entries to leave out.
        final ProjectJdk jdk = getProjectJdk(module);
        final File jdkHome = jdk == null ? null : new File(jdk.getHomePath());
        final List classpath = new ArrayList();
        for (int j = 0; j < paths.length; j++) {
            final File f = new File(paths[j]);
            // Paths that do not exist on disk are dropped from the result.
            if (f.exists()) {
                // When includeJdk is false, a file strictly inside the JDK home is left out (the
                // true argument makes the home itself not count as its own ancestor). When there
                // is no JDK, every existing entry is kept.
                boolean addEntry = (includeJdk || jdkHome == null || !(FileUtil.isAncestor(jdkHome, f, true)));
                if (addEntry) {
                    classpath.add(f);
                }
            }
        }
        return classpath;
    }

    public static List getPluginClasspath() {
        // Looks up the plugin class loader's URL list reflectively, through
        // the first of its methods that returns a List.
        final ClassLoader cl = PluginUtils.class.getClassLoader();
        final Method[] methods = cl.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            final Method method = methods[i];
            if (List.class.isAssignableFrom(method.getReturnType())) {
                try {
                    final List classpath = new ArrayList();
                    // The method is called with no arguments, and each element is cast to URL. If
                    // the call or a cast fails, the error is logged and the search moves on to the
                    // next List-returning method. If none succeeds, the result is null.
                    final List urls = (List) method.invoke(cl, (Object[]) null);
                    Iterator iter = urls.iterator();
                    while (iter.hasNext()) {
                        URL url = (URL) iter.next();
                        classpath.add(toFile(url));
                    }
                    return classpath;
                } catch (Exception ex) {
                    LOG.error(ex);
                }
            }
        }
        return null;
    }
    
    public static File toFile(final String url)
            throws MalformedURLException {
        return toFile(new URL(url));
    }

    /**
     * The URL goes through URI so that escaped characters are decoded. File(URI) accepts only
     * absolute file: URIs and throws IllegalArgumentException for anything else. A URL that is not
     * valid URI syntax is logged and also ends in IllegalArgumentException.
     */
    public static File toFile(final URL url) {
        try {
            final URI uri = new URI(url.toString());
            return new File(uri);
        } catch (URISyntaxException usex) {
           LOG.error(usex);
        }
        throw new IllegalArgumentException("Illegal URL: "+url);
    }
    
    public static String toUrlString(final File file) {
        return toURL(file).toString();
    }
    
    /**
     * Returns null, after logging, when the file cannot be expressed as a URL.
     */
    public static URL toURL(final File file) {
        try {
            return file.toURL();
        } catch (MalformedURLException muex) {
            LOG.error(muex);
            return null;
        }
    }

    /**
     * classPath must start with rootPath followed by one separator character, which the +1 skips.
     * For root "/out" and "/out/com/acme/Foo.class", the relative path is "com/acme/Foo.class".
     * Cutting at the last slash drops the file name, which gives "com.acme". A class directly
     * under the root gives null.
     */
    public static String resolvePackageName(final String rootPath, final String classPath) {
        final String relativePath = classPath.substring(rootPath.length() + 1);
        final int lastSlash = relativePath.lastIndexOf('/');
        return lastSlash != -1 ? relativePath.substring(0, lastSlash).replace('/', '.') : null;
    }

    public static ProjectJdk getProjectJdk(final Module module) {
        return ModuleRootManager.getInstance(module).getJdk();

    }

    /**
     * Returns true as soon as any one module qualifies, so a project with mixed JDKs counts as
     * Java 5.
     */
    public static boolean isJava5(final Project project){
        Module[] modules = getProjectModules(project);
        for (int i = 0; i < modules.length; i++) {
            if (isJava5(modules[i])) return true;
        }
        return false;
    }
    
    public static boolean isJava5(final Module module){
        final ProjectJdk jdk = getProjectJdk(module);
        // Only version strings that begin with "1.5" match. Any other prefix gives false, and so
        // does a module with no JDK.
        return jdk != null && jdk.getVersionString().startsWith("1.5");
    }

    public static void setProgress(final ProgressIndicator progressIndicator, 
            final int total, 
            final int current) {
        // The cast to double avoids integer division: current 3 of total 4 gives 0.75 rather than
        // 0. A total of zero gives an infinite or NaN fraction.
        progressIndicator.setFraction((double)current / total);
    }
    
    public static void runProcessWithProgressSynchronously(final Runnable runnable, 
            final String title,
            final boolean canBeCancelled, 
            final Project project) {
        // The build number decides which object receives the reflective call: ProgressManager at
        // or above 5131, the Application below it. For "6180" (same length, and "5131" sorts
        // first) ProgressManager is chosen. For "999" (shorter) the Application is chosen.
        final String currentBuildNo = ApplicationInfo.getInstance().getBuildNumber();
        // Build numbers are compared as numbers: a longer one is the greater, and one of the same
        // length compares by its digits.
        if (currentBuildNo.length() > "5131".length()
            || (currentBuildNo.length() == "5131".length() && "5131".compareTo(currentBuildNo) <= 0)) {
            runProcessWithProgressSynchronously(ProgressManager.getInstance(), 
                        runnable,
                        title,
                        canBeCancelled, 
                        project);
        } else {
            runProcessWithProgressSynchronously(ApplicationManager.getApplication(), 
                        runnable,
                        title,
                        canBeCancelled, 
                        project);
        }
    }
    
    /**
     * Looks up a public runProcessWithProgressSynchronously(Runnable, String, boolean, Project) on
     * the receiver's runtime class and invokes it, so this code works with whichever object offers
     * that method. If the method is absent, the error is logged and the runnable is never started.
     */
    private static void runProcessWithProgressSynchronously(final Object o,
                                                            final Runnable runnable, final String title,
                                                            final boolean canBeCancelled, final Project project) {
        try {
            final Method method = o.getClass().getMethod("runProcessWithProgressSynchronously",
                                                         new Class[]{
                                                             Runnable.class, String.class, Boolean.TYPE,
                                                             Project.class
                                                         });
            method.invoke(o, new Object[]{
                runnable, title, canBeCancelled ? Boolean.TRUE : Boolean.FALSE, project
            });
        } catch (Exception ex) {
            LOG.error(ex);
        }
    }

    public static Module[] getProjectModules(final Project project){
        final ProjectModuleFinder projectModuleFinder = new ProjectModuleFinder(project);
        try {
            // If the read action throws, the error is logged and the finder's field is still
            // unset, so null is returned.
            ActionRunner.runInsideReadAction(projectModuleFinder);
        } catch (Exception e){
            LOG.error(e);
        }
        return projectModuleFinder.getModules();
    }
    
    /**
     * Carries the module array out of the read action. run fills the array and getModules reads it
     * afterwards, so getModules only has a value after run has completed.
     */
    private static class ProjectModuleFinder implements ActionRunner.InterruptibleRunnable {
        
        private final Project project;
        private Module[] modules;

        public ProjectModuleFinder(Project project){
            this.project = project;
        }
        
        public void run() {
            modules = ModuleManager.getInstance(project).getModules();
        }

        public Module[] getModules() {
            return this.modules;
        }
        
    }

}
