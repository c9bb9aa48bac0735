/*
 * Pairs a ValueListener with an int and queues the pair on one static WorkerPool. setProgress
 * passes that int to onValue and drops any exception. start does nothing and isFinished always
 * returns false.
 */
package unnamed;

public final class DelayedTask
        implements TaskListener {
    public static DelayedTask create(ValueListener al, int amount) {
        DelayedTask task = new DelayedTask(al, amount);
        runner.enqueue(task);
        return task;
    }

    public static void clearAll() {
        runner.shutdown();
    }

    private DelayedTask(ValueListener al, int amount) {
        target = al;
        id = amount;
    }

    public final void setProgress(int progress) {
        try {
            target.onValue(id);
        } catch (Exception exception) {
        }
    }

    public final void start() {
    }

    public final boolean isFinished() {
        return false;
    }

    private ValueListener target;
    private int id;
    private static WorkerPool runner = new WorkerPool(5);

}
