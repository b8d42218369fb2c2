package GarleLin;

/**
 * A point of time in UTC as the engine reports it, month 1 to 12.
 */
public class UtcDate {
    /**
     * Every field is final and unchecked; a different time needs a new object.
     */
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;
    public final int second;

    public UtcDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
}
