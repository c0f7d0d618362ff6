// Stand-in for the platform: names of common attributes.
package com.matrixone.apps.domain;

public class DomainConstants {
    public static final String ATTRIBUTE_TITLE = "Title";
}
