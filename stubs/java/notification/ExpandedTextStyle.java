// Stand-in for androidx.core's NotificationCompat.BigTextStyle.
package notification;

public final class ExpandedTextStyle {
    public CharSequence text;
}
