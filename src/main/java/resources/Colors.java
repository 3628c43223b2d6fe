/*
 * Holds one public static int id, which any code can reassign because it is not final.
 */
package resources;

public abstract class Colors {
	// Raw resource id (0x7F030000)
	public static int splashBackground = 2130903040;
}
