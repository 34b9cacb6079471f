// Stand-in for IntelliJ IDEA 6 (not the real IDE): part of the plain host that loads the plug-in here.
package standin;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

/** Runs processes "with progress" on the calling thread. */
public abstract class Progress extends ProgressManager {
    static final Progress MANAGER = Stub.create(Progress.class);

    /** While set, each process run with progress is cancelled, as if its Cancel button were pressed at once. */
    public static volatile boolean cancelled;

    private final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

    public ProgressIndicator getProgressIndicator() {
        return current.get();
    }

    /**
     * Returns true even when the indicator reports cancelled, unlike IDEA, which returns false.
     */
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project) {
        current.set(Stub.create(Indicator.class));
        try {
            process.run();
        } finally {
            current.remove();
        }
        return true;
    }

    public abstract static class Indicator implements ProgressIndicator {
        private String text;
        private String text2;
        private double fraction;
        private boolean indeterminate = true;

        public void setText(String text) {
            this.text = text;
        }


        public void setText2(String text2) {
            this.text2 = text2;
        }


        public void setFraction(double fraction) {
            this.fraction = fraction;
        }

        public double getFraction() {
            return fraction;
        }

        public void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
        }


        public boolean isCanceled() {
            return cancelled;
        }
    }
}
