/*
 * Ties a toggle action to a project component, reading and writing its on/off state through the
 * component of the given class that the event's current project holds.
 */
package se.garnevex.intellij;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;

public abstract class AbstractToggleAction extends ToggleAction {
    private final Class componentClass;

    /**
     * The class must name a component implementing ToggledProjectComponent, or the casts below
     * throw ClassCastException.
     */
    protected AbstractToggleAction(Class componentClass) {
        this.componentClass = componentClass;
    }

    public boolean isSelected(AnActionEvent event) {
        final Project currentProject = (Project)event.getDataContext().getData(DataConstants.PROJECT);
        // With no project in the data context, or a project without this component, the toggle
        // shows as unselected.
        if (currentProject != null && currentProject.hasComponent(componentClass)) {
            ToggledProjectComponent component = (ToggledProjectComponent)currentProject.getComponent(componentClass);
            return component.isActivated();
        }
        else return false;
    }

    public void setSelected(AnActionEvent event, boolean selected) {
        final Project currentProject = (Project)event.getDataContext().getData(DataConstants.PROJECT);
        // Without a project or component, the click is ignored.
        if (currentProject != null && currentProject.hasComponent(componentClass)) {
            ToggledProjectComponent component = (ToggledProjectComponent)currentProject.getComponent(componentClass);
            component.changeTo(selected);
        }
    }
}
