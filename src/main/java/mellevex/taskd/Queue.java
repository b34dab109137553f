/*
 * Five task queues; each prints as its lower-case name, such as "failed" for FAILED.
 */
package mellevex.taskd;

public enum Queue {
    SCHEDULED, DELAY, FUTURE, SUSPENDED, FAILED;

    public String getName() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getName();
    }
}
