/*
 * Keeps a fork flag for the AspectWerkz weaver it creates and saves that flag together with the
 * IDE build number. On load it clears the flag whenever the stored build differs from the running
 * one. The constructor sets the inherited project and postCompiler fields, and closing the project
 * calls changeTo(false).
 */
package se.garnevex.intellij.aop.aspectwerkz;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizer;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

import se.garnevex.intellij.PostProcessProjectComponent;

public class AspectWerkzProjectComponent extends PostProcessProjectComponent {

    /**
     * Read by the weaver on each compile; the weaver sets it to true when inline weaving meets an
     * UnsupportedClassVersionError.
     */
    private boolean fork = false;

    boolean useFork() {
        return fork;
    }

    public void setUseFork(boolean useFork) {
        this.fork = useFork;
    }

    public AspectWerkzProjectComponent(Project project) {
        this.project = project;
        postCompiler = new AspectWerkzWeaver(this);
    }

    public void projectOpened() {

    }

    public void projectClosed() {
        changeTo(false);
    }

    public String getComponentName() {
        return AspectWerkzProjectComponent.class.getName();
    }

    public void initComponent() {
    }

    public void disposeComponent() {
    }

    public void readExternal(Element element) throws InvalidDataException {
        super.readExternal(element);
        String currentBuildNo = ApplicationInfo.getInstance().getBuildNumber();
        String lastBuildNo = JDOMExternalizer.readString(element, "ideaBuild");
        // Any other build than the stored one resets the flag; a missing stored build keeps the
        // saved fork value.
        if (lastBuildNo != null && !currentBuildNo.equals(lastBuildNo)) {
            // Do not assume that the fork option is still valid
            fork = false;
        } else {
            fork = JDOMExternalizer.readBoolean(element, "fork");
        }
    }

    public void writeExternal(Element element) throws WriteExternalException {
        super.writeExternal(element);
        JDOMExternalizer.write(element, "fork", fork);
        // Saving the running build here is what lets readExternal spot a different IDE build on
        // the next load.
        JDOMExternalizer.write(element, "ideaBuild", ApplicationInfo.getInstance().getBuildNumber());
    }

}
