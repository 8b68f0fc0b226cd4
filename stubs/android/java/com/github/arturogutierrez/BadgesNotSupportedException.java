/*
 * Stand-in for the launcher badge library, which no registry here serves.
 * Written from the app's calls (PointsActions.setBadges): thrown when no launcher shows badges.
 */
package com.github.arturogutierrez;

public class BadgesNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
