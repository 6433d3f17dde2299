/*
 * Holds a single Android permission name as a constant for other code to reference.
 */
package music.hitsblender.hitsblender;

public final class Manifest {
	public Manifest() {}
	public static final class permission {
		public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
	}
}
