package id.pdam.cilawu.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** Job 12: NotifLatar, started as MainActivity starts it, against a server on alamat_server. */
@RunWith(RobolectricTestRunner.class)
public class NotifLatarTest {

    private static final String UANG = "{\"id\":7,\"petugas\":\"Asep\",\"pelanggan\":\"Bu Entin\","
            + "\"no_sl\":\"SL-1\",\"jumlah\":1250000,\"hasil\":\"lunas\"}";

    private HttpServer server;
    private final Queue<String> jawaban = new ArrayDeque<>();
    private final List<String> permintaan = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<MainActivity> aktivitas;
    private Intent mulai;
    private ServiceController<NotifLatar> layanan;

    @Before
    public void siapkan() throws Exception {
        Uri alamat = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.alamat_server));
        server = HttpServer.create(new InetSocketAddress(alamat.getHost(), alamat.getPort()), 0);
        server.createContext("/lapangan/notifikasi.json", x -> {
            permintaan.add(x.getRequestURI().getQuery() + " | " + x.getRequestHeaders().getFirst("Cookie"));
            byte[] b = jawaban.remove().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        aktivitas = MainActivityTest.luncurkan();
        mulai = shadowOf(aktivitas.get()).getNextStartedService();
    }

    @After
    public void bereskan() throws Exception {
        hentikan();
        server.stop(0);
    }

    /** Waits until the polling thread sleeps (its poll is over), then runs the main looper. */
    static void tungguPutaran() throws InterruptedException {
        long batas = System.currentTimeMillis() + 20_000;
        Thread t;
        while (((t = utas()) == null || t.getState() != Thread.State.TIMED_WAITING)
                && System.currentTimeMillis() < batas) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Thread utas() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("pdam-notif-latar") && t.isAlive()) return t;
        }
        return null;
    }

    private NotifLatar jalankan(String json) throws InterruptedException {
        jawaban.add(json);
        layanan = Robolectric.buildService(NotifLatar.class, mulai).create().startCommand(0, 1);
        tungguPutaran();
        return layanan.get();
    }

    private void hentikan() throws InterruptedException {
        if (layanan == null) return;
        layanan.destroy();
        layanan = null;
        for (int i = 0; i < 250 && utas() != null; i++) Thread.sleep(20);
        assertNull(utas());
    }

    private static String teksNotif() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("pdam_pendapatan", n.getChannelId());
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static List<String> ucapan() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void setoranBaruDiumumkanDiLatarDanKursorHanyaMaju() throws Exception {
        aktivitas.pause().stop();
        jalankan("{\"pantau\":true,\"terakhir\":7,\"setoran\":[{\"id\":0,\"petugas\":\"Lama\","
                + "\"jumlah\":500}," + UANG + "]}");
        String lisan = "Asep berhasil menagih satu juta dua ratus lima puluh ribu rupiah";
        assertEquals(List.of(lisan), ucapan());
        assertEquals(lisan + " · Pelanggan Bu Entin (SL-1)", teksNotif());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        String cookie = RuntimeEnvironment.getApplication().getString(R.string.cookie_aplikasi);
        assertTrue(permintaan.get(0).startsWith("sejak=0&milik=0 | "));
        assertTrue(permintaan.get(0).contains(cookie));

        // A new service shows the last message again and asks from the cursor; a smaller
        // "terakhir" and an item at the cursor change nothing.
        hentikan();
        NotifLatar baru = jalankan("{\"pantau\":true,\"terakhir\":3,\"setoran\":[" + UANG + "]}");
        assertEquals(lisan + " · Pelanggan Bu Entin (SL-1)", shadowOf(baru)
                .getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(permintaan.get(1).startsWith("sejak=7&"));
        assertTrue(ucapan().isEmpty());
        hentikan();
        jalankan("{}");
        assertTrue(permintaan.get(2).startsWith("sejak=7&"));

        layanan.get().onTimeout(1);
        assertTrue(shadowOf(layanan.get()).isStoppedBySelf());
    }

    @Test
    public void hasilTanpaUangDanJanjiDiucapkanSesuaiKode() throws Exception {
        aktivitas.pause().stop();
        jalankan("{\"pantau\":true,\"setoran\":["
                + "{\"id\":1,\"petugas\":\"Dede\",\"pelanggan\":\"Pak Ujang\",\"jumlah\":50000,\"hasil\":\"janji_bayar\"},"
                + "{\"id\":2,\"petugas\":\"Asep\",\"pelanggan\":\"Bu Imas\",\"rumah_kosong\":true},"
                + "{\"id\":3,\"petugas\":\"Dede\",\"pelanggan\":\"Pak Karna\",\"hasil\":\"tidak_bertemu\"}],"
                + "\"janji\":[{\"pelanggan\":\"Bu Nining\",\"no_sl\":\"SL-9\",\"tgl_janji\":\"2026-12-12\"}]}");
        assertEquals(List.of("Pak Ujang janji bayar", "Bu Imas rumah kosong",
                "Pak Karna tidak bertemu penghuni", "Bu Nining janji bayar hari ini"), ucapan());
        assertEquals("Bu Nining janji bayar hari ini · Pengingat janji bayar · SL-9 · dijanjikan 2026-12-12",
                teksNotif());
    }

    @Test
    public void saatAplikasiTampakHanyaDiberitahukan() throws Exception {
        jalankan("{\"pantau\":true,\"setoran\":[" + UANG + "]}");
        assertTrue(teksNotif().startsWith("Asep berhasil menagih"));
        assertTrue(ucapan().isEmpty());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        // Without "pantau" the deposits are not announced at all.
        hentikan();
        jalankan("{\"setoran\":[{\"id\":9,\"petugas\":\"Tono\",\"jumlah\":1000}]}");
        assertTrue(teksNotif().startsWith("Asep berhasil menagih"));
    }

    @Test
    public void tanpaCookieServerTidakDimintai() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        jalankan("{}");
        assertTrue(permintaan.isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notif_latar_aktif), teksNotif());
    }
}
