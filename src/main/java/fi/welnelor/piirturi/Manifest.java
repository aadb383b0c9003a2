/*
 * Holds the app's one custom permission name as a string constant for Java code to use.
 */
package fi.welnelor.piirturi;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="fi.welnelor.piirturi.permission.MAPS_RECEIVE";
	}
}
