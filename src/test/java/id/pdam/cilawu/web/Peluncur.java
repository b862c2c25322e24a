package id.pdam.cilawu.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app as Android would, with Robolectric as the host; not part of the test suite.
 * Start the stand-in server first (java stubs/ServerPDAM.java), then: mvn -q test -Dtest=Peluncur
 */
@RunWith(RobolectricTestRunner.class)
public class Peluncur {

    @Test
    public void jalankan() throws Exception {
        ActivityController<MainActivity> aktivitas = MainActivityTest.luncurkan();
        System.out.println("Halaman: " + shadowOf(MainActivityTest.web(aktivitas.get())).getLastLoadedUrl());

        // The host starts the service that MainActivity asked for; the user leaves the app.
        ServiceController<NotifLatar> layanan = Robolectric.buildService(NotifLatar.class,
                shadowOf(aktivitas.get()).getNextStartedService()).create().startCommand(0, 1);
        aktivitas.pause().stop();
        NotifLatarTest.tungguPutaran();

        NotificationManager nm = (NotificationManager) layanan.get()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Bundle e = n.extras;
            System.out.println("Notifikasi: " + e.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + e.getCharSequence(Notification.EXTRA_TEXT));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (String kata : shadowOf(tts).getSpokenTextList()) {
            System.out.println("Suara: " + kata);
        }
        layanan.destroy();
        aktivitas.destroy();
    }
}
