package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the support library's notification helper under its shrunk name, over Notification.Builder. */
public class ai {

    /** The notification builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Group key. */
        public d a(String group) {
            builder.setGroup(group);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Big text style. */
        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Inbox style. */
        public d a(f style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Ongoing. */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Auto-cancel. */
        public d b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Priority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Colour. */
        public d c(int colour) {
            builder.setColor(colour);
            return this;
        }

        /** Visibility. */
        public d d(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** Group summary. */
        public d d(boolean summary) {
            builder.setGroupSummary(summary);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    /** Big text style. */
    public static class c {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Text. */
        public c c(CharSequence text) {
            style.bigText(text);
            return this;
        }

        /** Title. */
        public c a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** Summary. */
        public c b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }

    /** Inbox style. */
    public static class f {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        /** Title. */
        public f a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** Adds a line. */
        public f c(CharSequence line) {
            style.addLine(line);
            return this;
        }

        /** Summary. */
        public f b(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }
}
