package androidx.lifecycle;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import tech.zalneno.share.RecvService;
import tech.zalneno.share.UploadService;

/**
 * Starts each service in the foreground under its own notification id with the dataSync type that
 * the manifest declares for it. The three-argument startForeground exists from API 29, so callers
 * check the version first.
 */
public final class q_2 {
	private q_2() {
	}

	public static void j( RecvService s, Notification n ) {
		s.startForeground( RecvService.NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC );
	}

	public static void k( UploadService s, Notification n ) {
		s.startForeground( UploadService.NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC );
	}
}
