/*
 * Exposes a single static int id that stays shared and remains reassignable at runtime.
 */
package app.resources;

public abstract class ResourceIdsB {
	// Raw resource id (0x7F05000F)
	public static int resourceId = 2131034127;
}
