/*
 * Holds two integer class-type constants for cars, with no behavior.
 */
package com.allanex.maengelreport.models;

public class Car {

    public static final int CLASS_TYPE_OLDTIMER = 15;
    public static final int CLASS_TYPE_NEWCOMER = 14;

}
