/*
 * Plain holder for one points-history entry, every field kept as a string.
 */
package pl.melvalix.melvalix;

public class PointsHistory {
    String addDate;
    String description;
    String point;
    String validDate;
    String color;
}
