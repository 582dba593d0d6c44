package com.elraro.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/**
 * The start: does the TV framework's part. Creates PushService, hands it the app requests of
 * -Drequests="doaction,pkgname,appid,token[,channelid] ..." as start intents, runs the main looper
 * for -Dseconds printing each broadcast that an app gets, then destroys the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceStart {
	@Test
	public void run() throws Exception {
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		for (String request : System.getProperty("requests", "").trim().split("\\s+")) {
			if (request.isEmpty())
				continue;
			String[] f = request.split(",");
			Intent intent = new Intent("com.elraro.push.action").putExtra("doaction", Integer.parseInt(f[0]))
					.putExtra("pkgname", f[1]).putExtra("appid", f[2]).putExtra("token", f[3]);
			if (f.length > 4)
				intent.putExtra("channelid", f[4]);
			service.withIntent(intent).startCommand(0, 1);
		}
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		for (int printed = 0; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (; printed < broadcasts.size(); printed++) {
				Intent b = broadcasts.get(printed);
				System.out.println("BROADCAST " + b.getAction() + " to " + b.getPackage() + " " + b.getExtras());
			}
		}
		service.destroy();
	}
}
