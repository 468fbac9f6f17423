/*
 * Holds one custom permission name as a string constant.
 */
package com.elvirix.travel;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String GetuiService="getui.permission.GetuiService";
    }
}
