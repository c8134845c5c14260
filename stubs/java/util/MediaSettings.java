// Stand-in for the Cast framework's CastMediaOptions (sender media settings; the defaults are used).
package util;

public class MediaSettings {
}
