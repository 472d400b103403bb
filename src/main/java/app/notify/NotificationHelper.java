/*
 * Static helpers that create notification channels and builders, adjust builders, and wrap a few
 * Context calls. The upload and receive channels are tied to their builders only by matching
 * literal ids. A builder posts into whichever channel was created with the same string, and that
 * channel must be created through NotificationManager first. Every builder adjustment except
 * alertAllInGroup returns the same builder so calls can chain.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tech.zalneno.share.RecvService;
import tech.zalneno.share.UploadService;

public abstract class NotificationHelper {
	public static NotificationChannel uploadChannel() {
		// Low importance, so no sound. The id "uploads" must match uploadBuilder's.
		return new NotificationChannel( "uploads", "\u0627\u0644\u0625\u0631\u0633\u0627\u0644", NotificationManager.IMPORTANCE_LOW );
	}
	/**
	 * Shares the "recv" id with recvBuilder; the caller supplies the visible name.
	 */
	public static NotificationChannel recvChannel( String name ) {
		return new NotificationChannel( "recv", name, NotificationManager.IMPORTANCE_LOW );
	}
	public static Notification.Builder uploadBuilder( UploadService service ) {
		return new Notification.Builder( service, "uploads" );
	}
	public static Notification.Builder recvBuilder( RecvService service ) {
		return new Notification.Builder( service, "recv" );
	}
	/**
	 * BADGE_ICON_NONE asks the launcher to show no badge icon for this notification.
	 */
	public static Notification.Builder hideBadge( Notification.Builder builder ) {
		return builder.setBadgeIconType( Notification.BADGE_ICON_NONE );
	}
	/**
	 * The flag stops broadcasts sent by other apps from reaching this receiver.
	 */
	public static void registerReceiverNotExported( Context context, BroadcastReceiver receiver, IntentFilter filter ) {
		context.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
	}
	public static Notification.Builder newBuilder( Context ctx, String channelId ) {
		return new Notification.Builder( ctx, channelId );
	}
	/**
	 * A timeout of 0 means no automatic cancel, so this undoes any earlier setTimeoutAfter.
	 */
	public static Notification.Builder clearTimeout( Notification.Builder updated ) {
		return updated.setTimeoutAfter( 0L );
	}
	/**
	 * Null removes any shortcut link set earlier on this builder.
	 */
	public static Notification.Builder clearShortcut( Notification.Builder updated ) {
		return updated.setShortcutId( null );
	}
	/**
	 * The started service must call startForeground soon after, or the system stops it with an
	 * error.
	 */
	public static void startForegroundService( Context ctx, Intent intent ) {
		ctx.startForegroundService( intent );
	}
	/**
	 * Returns null until a channel with this id has been created.
	 */
	public static NotificationChannel getAvailabilityChannel( NotificationManager mgr ) {
		return mgr.getNotificationChannel( "com.google.android.gms.availability" );
	}
	/**
	 * Uses the same id as getAvailabilityChannel, so that lookup finds it once created.
	 */
	public static NotificationChannel createAvailabilityChannel( String name ) {
		// High importance, so these notifications may make sound and peek.
		return new NotificationChannel( "com.google.android.gms.availability",
			name, NotificationManager.IMPORTANCE_HIGH );
	}
	/**
	 * GROUP_ALERT_ALL lets both the group summary and its child notifications alert.
	 */
	public static void alertAllInGroup( Notification.Builder updated ) {
		updated.setGroupAlertBehavior( Notification.GROUP_ALERT_ALL );
	}
	// Intentionally empty.
	public static void noOp() {}
}
