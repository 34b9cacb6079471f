/*
 * Project component whose on/off state can be flipped, set or queried.
 */
package se.garnevex.intellij;

import com.intellij.openapi.components.ProjectComponent;

public interface ToggledProjectComponent extends ProjectComponent {
    void toggle();

    void changeTo(boolean activated);

    boolean isActivated();
}
