/*
 * Callbacks for a task: start it, report progress and ask whether it has finished.
 */
package unnamed;

public interface TaskListener {
    void setProgress(int progress);
    void start();
    boolean isFinished();
}
