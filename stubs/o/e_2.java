/* Stand-in for the browser-helper library's fallback strategy, passed through to the launcher. */
package o;

public class e_2 { }
