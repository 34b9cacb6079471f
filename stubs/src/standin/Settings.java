// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import com.intellij.openapi.options.Configurable;

/** The settings dialog: one window for each configurable project component, shown until it is closed. */
final class Settings {
    private Settings() {
    }

    static void show(Collection<?> components) {
        for (Object component : components) {
            if (component instanceof Configurable) show((Configurable) component);
        }
    }

    private static void show(Configurable configurable) {
        JDialog dialog = new JDialog((java.awt.Frame) null, configurable.getDisplayName(), true);
        Icon icon = configurable.getIcon();
        if (icon instanceof ImageIcon) dialog.setIconImage(((ImageIcon) icon).getImage());
        // IDEA calls reset() after createComponent to load the saved settings into the form; this
        // stub never calls reset, so the form shows only what createComponent put in it.
        dialog.getContentPane().add(configurable.createComponent(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("OK", () -> {
            applyIfModified(configurable);
            dialog.dispose();
        }));
        buttons.add(button("Apply", () -> applyIfModified(configurable)));
        buttons.add(button("Cancel", dialog::dispose));
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                configurable.disposeUIResources();
            }
        });
        dialog.setSize(500, 400);
        dialog.setVisible(true);
    }

    private static void applyIfModified(Configurable configurable) {
        try {
            if (configurable.isModified()) configurable.apply();
        } catch (Exception e) {
            Idea.print("ERROR: " + e);
        }
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }
}
