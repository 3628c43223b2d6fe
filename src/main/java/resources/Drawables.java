/*
 * Exposes a single static int id that stays shared and remains reassignable at runtime.
 */
package resources;

public abstract class Drawables {
	// Raw resource id (0x7F05000F)
	public static int splashLogo = 2131034127;
}
