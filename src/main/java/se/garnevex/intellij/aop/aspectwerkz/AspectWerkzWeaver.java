/*
 * Weaves compiled classes with AspectWerkz after compilation, one module at a time. process groups
 * the items by module and finds each module's definition XML with getModuleDefinition. It then
 * either weaves inside the IDE's JVM through weaveInline, or writes path=packagePrefix lines to a
 * temp file and runs SingleClassWeaver in a separate java process through weaveForked. The project
 * component's fork flag picks the route, and weaveInline turns that flag on itself when a class
 * version is not supported in the IDE's JVM. Only items woven inline end up in the returned array.
 */
package se.garnevex.intellij.aop.aspectwerkz;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompilerMessageCategory;
import com.intellij.openapi.compiler.FileProcessingCompiler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ActionRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.aspectwerkz.compiler.AspectWerkzC;
import org.codehaus.aspectwerkz.compiler.CompileException;
import org.codehaus.aspectwerkz.definition.SystemDefinitionContainer;
import org.codehaus.aspectwerkz.definition.XmlParser;
import org.codehaus.aspectwerkz.exception.WrappedRuntimeException;
import org.codehaus.aspectwerkz.transform.AspectWerkzPreProcessor;

import se.garnevex.intellij.ModuleTaggedProcessingItem;
import se.garnevex.intellij.PluginUtils;
import se.garnevex.intellij.PostProcessCompiler;
import se.garnevex.intellij.StreamRedirector;

public class AspectWerkzWeaver extends PostProcessCompiler {

    private static final Logger LOG = Logger.getInstance(AspectWerkzWeaver.class.getName());
    /**
     * Looked up as a direct child of content roots and of the module file's folder; its PROP_NAME
     * entry names the definition file.
     */
    private static final String PROP_FILE = "intellijaw.properties";
    // Property in PROP_FILE that points out the definition XML location
    public static final String PROP_NAME = "aspectwerkz.definition.file";
    private final AspectWerkzProjectComponent aspectWerkzProjectComponent;

    public AspectWerkzWeaver(AspectWerkzProjectComponent aspectWerkzProjectComponent) {
        this.aspectWerkzProjectComponent = aspectWerkzProjectComponent;
    }

    /**
     * Every item must be a ModuleTaggedProcessingItem, since process and weaveInline cast to it to
     * read the module, package prefix and source file.
     */
    public final FileProcessingCompiler.ProcessingItem[] getProcessingItems(CompileContext aContext) {
        List items = getModuleTaggedProcessingItems(aContext);
        LOG.debug("AspectWerkzWeaver.getProcessingItems found "+items.size()+" items");
        return (FileProcessingCompiler.ProcessingItem[])items.toArray(new FileProcessingCompiler.ProcessingItem[0]);
    }

    public FileProcessingCompiler.ProcessingItem[] process(final CompileContext compileContext, final FileProcessingCompiler.ProcessingItem[] processingItems) {

        final List processedItems = new ArrayList();

        compileContext.addMessage(CompilerMessageCategory.INFORMATION, "AspectWerkz: Weaving " + processingItems.length + " items(s)", null, -1, -1);
        LOG.info("AspectWerkz: Weaving " + processingItems.length + " item(s)...");
        try {

            // Definition lookup and weaving read virtual files and module roots, so all modules
            // run inside one read action. An exception that escapes stops the remaining modules
            // and is reported as a single error below.
            ActionRunner.runInsideReadAction(new ActionRunner.InterruptibleRunnable() {

                public void run() throws Exception {


                    // Grouping by module lets each module be woven once, with its own classpath
                    // and definition file.
                    Map filesPerModule = sortItemsPerModule(processingItems);

                    Iterator iter = filesPerModule.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry)iter.next();
                        Module module = (Module)entry.getKey();
                        List files = (List)entry.getValue();
                        List classpath = PluginUtils.getModuleClasspath(module, true);
                        // A null result means no aop.xml and no usable properties file was found,
                        // so the module's files are skipped with a warning.
                        String defintion = getModuleDefinition(module, compileContext);
                        if (defintion != null) {
                            compileContext.addMessage(CompilerMessageCategory.INFORMATION, "AspectWerkz: Defintion file for module '"+module.getName()+"' found at "+defintion, null, -1, -1);
                            LOG.debug("AW definition file: "+defintion);
                            if (!aspectWerkzProjectComponent.useFork()) {
                                LOG.debug("Weaving inline");
                                processedItems.addAll(weaveInline(classpath, defintion, files, module, compileContext));
                            }
                            // This is a second check rather than an else. If weaveInline switched
                            // the flag on partway through, the same module is then woven in a
                            // forked process, and the list written covers all of its files.
                            if (aspectWerkzProjectComponent.useFork()) {
                                LOG.debug("Weaving by forking");
                                File tempFile = null;
                                try {
                                    tempFile = File.createTempFile("classesToWeave", ".txt");
                                    LOG.debug("Temp file: "+tempFile.getAbsolutePath());
                                    PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

                                    Iterator classIter = files.iterator();
                                    while (classIter.hasNext()) {
                                        ModuleTaggedProcessingItem file = (ModuleTaggedProcessingItem)classIter.next();

                                        String path = file.getFile().getPath();
                                        // Each line is split on '=' into path and prefix, so a
                                        // path holding '=' could not be read back. The writer is
                                        // closed first so the finally block can delete the temp
                                        // file.
                                        if (path.indexOf('=') != -1) {
                                            pw.close();
                                            throw new RuntimeException("AspectWerkz: Path of weaved file must not contain '='");
                                        }
                                        pw.println(path+"="+file.getPackagePrefix());
                                    }
                                    pw.flush();
                                    pw.close(); // also closes file

                                    compileContext.getProgressIndicator().setText2("Weaving "+files.size()+" files in background process");
                                    // The temp file must be fully written and closed before the
                                    // child process reads it. Items woven this way are not added
                                    // to processedItems.
                                    weaveForked(classpath, defintion, tempFile, module, compileContext);
                                } finally {
                                    // Deletion runs only after weaveForked has waited for the
                                    // child process, so the file is never removed while it is
                                    // still being read.
                                    if (tempFile != null && tempFile.exists()) { tempFile.delete(); }
                                }
                            }
                        } else {
                            compileContext.addMessage(CompilerMessageCategory.WARNING, "AspectWerkz: No defintion file found in for module '" + module.getName() + "'. Try using a file.", null, -1, -1);
                        }
                    }

                }

            });
        } catch (Exception e) {
            // Reached when the read action ends early, for example on an IOException from reading
            // a properties file or a RuntimeException for a path with '='.
            LOG.error(e);
            compileContext.addMessage(CompilerMessageCategory.ERROR, e.getMessage(), null, -1, -1);
        }

        return (FileProcessingCompiler.ProcessingItem[])processedItems.toArray(new FileProcessingCompiler.ProcessingItem[0]);
    }


    private List weaveInline(List classpath, String defintion, List files, Module module, CompileContext compileContext) throws MalformedURLException, CompileException {
        List processedItems = new ArrayList();
        // The context class loader and the System streams are replaced for each file, so the
        // originals are kept here for the finally block to restore.
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        PrintStream out = System.out; PrintStream err = System.err;
        AspectWerkzC compiler = new AspectWerkzC();
        // Halt on error makes a failing class surface as a CompileException, which the catch
        // blocks below report for that file.
        compiler.setHaltOnError(true);
        compiler.setVerbose(false);
        compiler.setVerify(false);

        File[] awClassPath = (File[])classpath.toArray(new File[classpath.size()]);
        URL[] awUrls = new URL[awClassPath.length];
        for (int i = 0; i < awUrls.length; i++) awUrls[i] = awClassPath[i].toURL();
        // Parented on the current context loader, so weaving sees the module's classpath entries
        // plus everything the IDE side already loads.
        URLClassLoader weaveClassLoader = new URLClassLoader(awUrls, oldContextClassLoader);
        // The compiler's own compilation loader is a child of weaveClassLoader, so it sees the
        // definitions deployed below.
        compiler.setCompilationPath(awClassPath, weaveClassLoader);
        Thread.currentThread().setContextClassLoader(weaveClassLoader);
        // The definitions are parsed and deployed against weaveClassLoader, the same loader the
        // compilation path was given, so the preprocessor can find them by that loader.
        Set definitionSet = XmlParser.parseNoCache(weaveClassLoader, new File(defintion).toURL());
        LOG.debug("Registering definitions: "+definitionSet);
        SystemDefinitionContainer.deployDefinitions(weaveClassLoader, definitionSet);
        compiler.setPreprocessor(AspectWerkzPreProcessor.class.getName());

        ProgressIndicator progressIndicator = compileContext.getProgressIndicator();
        progressIndicator.setText2("Weaving files");

        int noOfFiles = files.size();
        // The counter runs from 1 to noOfFiles; with 3 files setProgress is called with counts 1,
        // 2 and 3.
        int counter = 0;
        progressIndicator.setFraction(0d);
        progressIndicator.setIndeterminate(false);

        Iterator fileIter = files.iterator();
        while (fileIter.hasNext()) {
            // Counter is advanced once per file before the progress is updated
            counter++;
            PluginUtils.setProgress(progressIndicator, noOfFiles, counter);

            ModuleTaggedProcessingItem processingItem = (ModuleTaggedProcessingItem)fileIter.next();

            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
            try {
                // Set again on every pass because the finally block puts the old loader back after
                // each file.
                Thread.currentThread().setContextClassLoader(weaveClassLoader);
                // AspectWerkz writes to System.out and System.err, so each file's output is
                // captured separately and turned into compiler messages.
                System.setOut(new PrintStream(outBytes));
                System.setErr(new PrintStream(errBytes));

                VirtualFile vf = processingItem.getFile();
                LOG.debug("Weaving "+vf.getPath()+" in module "+module.getName());
                progressIndicator.setText(vf.getName());
                compiler.compileClass(VfsUtil.virtualToIoFile(vf), processingItem.getPackagePrefix());
                LOG.debug("Done weaving "+vf.getPath());
            } catch (UnsupportedClassVersionError ucve) {
                LOG.info("Cannot weave inline; in the future we will use fork");
                // Don't report this in the error report
                errBytes.reset();
                // Upgrade fork flag in order to use it for other files
                aspectWerkzProjectComponent.setUseFork(true);
                return processedItems;
            } catch (CompileException cex) {
                // The cause may be wrapped twice. For a CompileException caused by a
                // WrappedRuntimeException that is caused by UnsupportedClassVersionError, nested
                // becomes that error and the fork switch below applies.
                Throwable nested = cex.getCause() instanceof WrappedRuntimeException? ((WrappedRuntimeException)cex.getCause()).getCause() : cex.getCause();
                if (nested instanceof UnsupportedClassVersionError) {
                    LOG.info("Cannot weave inline; in the future we will use fork");
                    // Don't report this in the error report
                    errBytes.reset();
                    // Upgrade fork flag in order to use it for other files
                    aspectWerkzProjectComponent.setUseFork(true);
                    return processedItems;
                } else if (nested != null) {
                    LOG.debug("Nested is "+nested.getClass().getName());
                }
                // Any other compile failure is reported, and the loop goes on to the next file.
                compileContext.addMessage(CompilerMessageCategory.ERROR, cex.toString(), null, -1, -1);
            } catch (Exception ex) {
                LOG.error(ex);
                compileContext.addMessage(CompilerMessageCategory.ERROR, ex.toString(), null, -1, -1);
            } finally {
                // Restore state
                Thread.currentThread().setContextClassLoader(oldContextClassLoader);
                System.setOut(out);
                System.setErr(err);
                // Messages are tied to the class's source file so they point at the code that
                // produced them.
                String sourceFileUrl = processingItem.getSourceFile().getUrl();
                if (outBytes.size() > 0) compileContext.addMessage(CompilerMessageCategory.INFORMATION, "AW: "+outBytes.toString(), sourceFileUrl, -1, -1);
                if (errBytes.size() > 0) {
                    LOG.error("ERR: "+errBytes.toString());
                    compileContext.addMessage(CompilerMessageCategory.ERROR, "AspectWerkz: "+errBytes.toString(), sourceFileUrl, -1, -1);
                }
            }
            // Reached after reported errors too, because only the class-version cases return
            // early; such items still count as processed.
            processedItems.add(processingItem);
        } // while
        // Hands the progress bar back to the indeterminate state once all files are done.
        progressIndicator.setIndeterminate(true);

        return processedItems;
    }

    private void weaveForked(List classpath, String defintion, File tempFile, Module module, CompileContext compileContext) {
        // Plugin entries come first, so SingleClassWeaver and AspectWerkz resolve before the
        // module's own entries.
        List forkClasspath = PluginUtils.getPluginClasspath();
        forkClasspath.addAll(classpath);
        StringBuffer classpathString = new StringBuffer();
        for (Iterator cpIter = forkClasspath.iterator(); cpIter.hasNext();) {
            File file = (File)cpIter.next();
            classpathString.append(file.getAbsolutePath());
            // A separator is added only between entries, never after the last.
            if (cpIter.hasNext()) classpathString.append(File.pathSeparator);
        }
        ProjectJdk jdk = ModuleRootManager.getInstance(module).getJdk();
        // The JVM comes from the module's JDK rather than the IDE's, so its class versions match
        // the module. A ';' path separator means Windows and adds ".exe": bin path /jdk/bin gives
        // /jdk/bin/java, while C:\jdk\bin gives C:\jdk\bin\java.exe.
        String javaExe = jdk.getBinPath()+File.separator+"java"+(System.getProperty("path.separator").equals(";")?".exe":"");
        GeneralCommandLine generalCommandLine = new GeneralCommandLine();
        generalCommandLine.setExePath(javaExe);
        generalCommandLine.addParameter("-classpath");
        generalCommandLine.addParameter(classpathString.toString());
        // The definition file is handed over as the system property of the same name as the
        // PROP_NAME key of the properties file.
        generalCommandLine.addParameter("-D" + PROP_NAME + "=" + defintion);
        generalCommandLine.addParameter(SingleClassWeaver.class.getName());
        // The single program argument is the temp file listing path=packagePrefix lines.
        generalCommandLine.addParameter(tempFile.getAbsolutePath());
        LOG.debug("Command line: "+generalCommandLine.getCommandLineString());

        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            Process process = Runtime.getRuntime().exec(generalCommandLine.getCommands());
            // Both pipes are drained on their own threads so the child cannot block on a full
            // output buffer while this thread waits.
            Thread errThread = new Thread(new StreamRedirector(process.getErrorStream(), new PrintStream(errBytes)));
            Thread outThread = new Thread(new StreamRedirector(process.getInputStream(), new PrintStream(outBytes)));
            errThread.start();
            outThread.start();

            // The exit code is ignored; failures show up only through captured stderr, which is
            // read to its end before it is reported.
            process.waitFor();
            errThread.join();
            outThread.join();
        } catch (Exception ex) {
            LOG.error(ex);
            compileContext.addMessage(CompilerMessageCategory.ERROR, ex.toString(), null, -1, -1);
        } finally {
            // No file URL is given because one process covers every file of the module.
            if (outBytes.size() > 0) compileContext.addMessage(CompilerMessageCategory.INFORMATION, "AW: "+outBytes.toString(), null, -1, -1);
            if (errBytes.size() > 0) {
                LOG.error("ERR: "+errBytes.toString());
                compileContext.addMessage(CompilerMessageCategory.ERROR, "AspectWerkz: "+errBytes.toString(), null, -1, -1);
            }
        }
    }

    /**
     * Looks up the AspectWerkz definition file of a module.
     */
    private static String getModuleDefinition(Module module, CompileContext compileContext) throws IOException {
        // Search order is aop.xml in the compiler output path, then in the source roots, then a
        // properties file in the content roots, then one in the module file's folder. The first
        // hit wins.
        LOG.info("Looking up definition file for module "+module.getName());
        ModuleRootManager pathManager = ModuleRootManager.getInstance(module);
        String defintion = findAopXml(pathManager.getCompilerOutputPath());

        LOG.debug("Looked for definition file for module "+module.getName()+" in output paths. Found: "+(defintion!=null));
        if (defintion != null) return defintion;
        defintion = findAopXml(pathManager.getSourceRoots());
        LOG.debug("Looked for definition file for module "+module.getName()+" in source paths. Found: "+(defintion!=null));
        if (defintion != null)  return defintion;
        // Now look for an external definition xml pointed out by a properties file,
        // first in all content roots
        defintion = findInPropertyFiles(pathManager.getContentRoots(), module, compileContext);
        LOG.debug("Looked for definition file for module "+module.getName()+" in context roots. Found: "+(defintion!=null));
        if (defintion != null)  return defintion;

        // The last place searched; its null result is returned as is and means no definition was
        // found.
        defintion = findInPropertyFile(module.getModuleFile().getParent(), module, compileContext);
        LOG.debug("Looked for definition file for module "+module.getName()+" in module file dir. Found: "+(defintion!=null));

        return defintion;
    }

    /**
     * The first folder whose properties file holds the key wins. A properties file without the key
     * only adds a warning, and the search goes on.
     */
    private static String findInPropertyFiles(VirtualFile[] dirs, Module module, CompileContext compileContext) throws IOException {
        for (int j = 0; j < dirs.length; j++) {
            VirtualFile dir = dirs[j];
            String def = findInPropertyFile(dir, module, compileContext);
            if (def!=null) return def;
        }
        return null;
    }

    private static String findInPropertyFile(VirtualFile dir, Module module, CompileContext compileContext) throws IOException {
        LOG.debug("Looking for intellijaw.properties in "+dir.getPath());
        VirtualFile propertiesFile = dir.findChild(PROP_FILE);
        if (propertiesFile != null) {
            LOG.info("Looking for definition path in "+propertiesFile.getPath());
            Properties props = new Properties();
            InputStream in = propertiesFile.getInputStream();
            // The stream is closed even when loading fails; the IOException then travels up and
            // ends process's read action.
            try {
                props.load(in);
            } finally {
                in.close();
            }
            // The value is returned as written. weaveInline opens it with new File, so a relative
            // value resolves against the working directory of the IDE process.
            String defintion = props.getProperty(PROP_NAME);
            if (defintion != null)  {
                return defintion;
            }
            compileContext.addMessage(CompilerMessageCategory.WARNING, "AspectWerkz: Found properties file for module '"+module.getName()+"' but it did not contain property " + PROP_NAME, propertiesFile.getUrl(), -1, -1);
        }
        return null;
    }

    private static String findAopXml(VirtualFile[] dirs) {
        for (int i = 0; i < dirs.length; i++) {
            VirtualFile outDir = dirs[i];
            String def = findAopXml(outDir);
            if (def != null) return def;
        }
        return null;
    }

    private static String findAopXml(VirtualFile dir) {
        LOG.debug("Looking for ../aop.xml in "+dir.getPath());
        // The relative path leads one level up. For a folder /p/out/classes this checks
        // /p/out/aop.xml, then /p/out/classes/META-INF/aop.xml, and returns the first valid match.
        VirtualFile definitionVf = dir.findFileByRelativePath("../aop.xml");
        if (definitionVf != null && definitionVf.isValid()) return definitionVf.getPath();

        LOG.debug("Looking for META-INF/aop.xml in "+dir.getPath());
        definitionVf = dir.findFileByRelativePath("META-INF/aop.xml");
        if (definitionVf != null && definitionVf.isValid()) return definitionVf.getPath();
        return null;
    }

    public String getDescription() {
        return "AspectWerkz weaver";
    }

}
