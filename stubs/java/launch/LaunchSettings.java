// Stand-in for the Cast framework's LaunchOptions (receiver launch settings; the defaults are used).
package launch;

public class LaunchSettings {
}
