/*
 * Holds the library version string as a single constant.
 */
package kqml;

class Version {

    public static final String krilVersion = "1.3";
}
