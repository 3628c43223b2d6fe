/* Stand-in for the browser-helper library's provider choice, passed through to the launcher. */
package e;

public class b_2 { }
