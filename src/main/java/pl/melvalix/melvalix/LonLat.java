/*
 * Holds a longitude and latitude pair as package-visible doubles.
 */
package pl.melvalix.melvalix;

public class LonLat {
    double longitude, latitude;
}
