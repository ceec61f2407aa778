/*
 * A mutable holder of a number, a time and an int type, all in public fields.
 */
package database;

public final class CallThroughState {
    public String number;
    public long time;
    public int type;
}
