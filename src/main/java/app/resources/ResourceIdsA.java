/*
 * Holds one public static int id, which any code can reassign because it is not final.
 */
package app.resources;

public abstract class ResourceIdsA {
	// Raw resource id (0x7F030000)
	public static int resourceId = 2130903040;
}
