/*
 * Runs a foreground service that polls the server's /lapangan/notifikasi.json on a daemon thread
 * and turns new entries into an updated ongoing notification and spoken alerts. The request
 * carries the WebView cookie stored for the server address as its session. onStartCommand posts
 * the foreground notification and starts the loop at most once; putar calls periksaSekali
 * repeatedly and sleeps for whatever delay it returns. A cursor ("sejak") kept in shared
 * preferences limits which deposits are announced and only moves forward. The last message text is
 * also persisted, so a recreated service shows it again.
 */
package id.pdam.cilawu.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layanan latar depan yang secara berkala meminta /lapangan/notifikasi.json,
 * lalu memberitahu (notifikasi dan suara) setoran baru petugas bila pantauan
 * aktif, serta pengingat janji bayar.
 */
public class NotifLatar extends Service {

    /**
     * Set on the intent by mulai; onStartCommand never reads the action, so every start command
     * behaves the same.
     */
    public static final String AKSI_MULAI = "id.pdam.cilawu.web.notif.MULAI";

    private static final String KANAL = "pdam_pendapatan";
    /**
     * One id for the foreground notification and every later update, so tampilkanNotif replaces
     * that ongoing notification instead of adding new ones.
     */
    private static final int ID_NOTIF = 0x1131;
    /**
     * Preferences file holding the cursor under KUNCI_SEJAK (a long, 0 when absent) and the last
     * shown text under KUNCI_PESAN.
     */
    private static final String SIMPANAN = "pdam_notif_latar";
    private static final String KUNCI_SEJAK = "sejak";
    private static final String KUNCI_PESAN = "pesan";

    /**
     * Milliseconds to wait after a successful check; JEDA_GAGAL applies when there is no cookie,
     * the request fails or a check throws.
     */
    private static final long JEDA_NORMAL = 25_000L;
    private static final long JEDA_GAGAL = 90_000L;

    /**
     * Volatile because the main thread writes it in onStartCommand and onDestroy while the polling
     * thread reads it on every pass.
     */
    private volatile boolean jalan = false;
    private Thread utas;
    private Suara suara;
    /**
     * An empty value makes bangunNotif fall back to the default "active" text.
     */
    private String pesanTerakhir = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        suara = new Suara(this);
        pesanTerakhir = getSharedPreferences(SIMPANAN, MODE_PRIVATE)
                .getString(KUNCI_PESAN, "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        siapkanKanal();
        // Runs on every start command because mulai uses startForegroundService on Android 8+,
        // which obliges the service to call startForeground soon after starting.
        mulaiDiDepan();
        // Repeated start commands reach here too; the flag keeps it to a single polling thread.
        if (!jalan) {
            jalan = true;
            utas = new Thread(this::putar, "pdam-notif-latar");
            utas.setDaemon(true);
            utas.start();
        }
        // Asks the system to recreate the service after it is killed; onCreate then restores
        // pesanTerakhir.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        jalan = false;
        if (utas != null) {
            // Interrupting wakes the thread from Thread.sleep so it exits through the
            // InterruptedException break instead of finishing a wait of up to 90 s.
            utas.interrupt();
            utas = null;
        }
        if (suara != null) {
            // suara is nulled after release, so the null checks in beritahu and beritahuJanji skip
            // speech if a check is still finishing.
            suara.lepas();
            suara = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId) {
        // Stopping leads to onDestroy, which ends the polling loop.
        stopSelf();
    }

    // --- Pemeriksaan berkala --------------------------------------------

    private void putar() {
        while (jalan) {
            long jeda;
            try {
                // An exception here never ends the loop; it only lengthens the next wait to
                // JEDA_GAGAL.
                jeda = periksaSekali();
            } catch (Exception e) {
                jeda = JEDA_GAGAL;
            }
            try {
                Thread.sleep(jeda);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private long periksaSekali() {
        final String alamat = getString(R.string.alamat_server);
        String sesi = CookieManager.getInstance().getCookie(alamat);
        // With no cookie for the server address, nothing is requested and the next attempt comes
        // after 90 s.
        if (sesi == null || sesi.trim().isEmpty()) {
            return JEDA_GAGAL;
        }

        // 0 on first run; sent as the sejak parameter of the request.
        long sejak = sejak();
        JSONObject json = ambilJson(
                alamat + "/lapangan/notifikasi.json?sejak=" + sejak + "&milik=0",
                sesi);
        // null covers a non-200 status, network errors and a body that is not a JSON object.
        if (json == null) {
            return JEDA_GAGAL;
        }

        // Deposits are announced only when the reply has "pantau" true; a missing field counts as
        // false.
        boolean pantau = json.optBoolean("pantau", false);
        JSONArray setoran = json.optJSONArray("setoran");
        if (pantau && setoran != null) {
            for (int i = 0; i < setoran.length(); i++) {
                JSONObject s = setoran.optJSONObject(i);
                if (s == null) {
                    continue;
                }
                long sid = s.optLong("id", 0);
                // Only ids above the cursor are announced; an entry without "id" gets 0 and is
                // skipped. Example: sejak 40, ids 39, 41, 42 announce 41 and 42.
                if (sid > sejak) {
                    beritahu(s);
                }
            }
        }

        // Promises are not filtered by the cursor: every entry in every reply is shown and spoken.
        // Because each announcement overwrites pesanTerakhir, the notification ends on the last
        // item processed.
        JSONArray janji = json.optJSONArray("janji");
        if (janji != null) {
            for (int i = 0; i < janji.length(); i++) {
                JSONObject e = janji.optJSONObject(i);
                if (e != null) {
                    beritahuJanji(e);
                }
            }
        }

        long terakhir = json.optLong("terakhir", sejak);
        // The cursor moves only forward; a missing or smaller "terakhir" keeps it. Example: sejak
        // 40, terakhir 42 stores 42, and the next request sends sejak=42.
        if (terakhir > sejak) {
            simpanSejak(terakhir);
        }
        return JEDA_NORMAL;
    }

    /**
     * Pengingat janji bayar yang jatuh tempo hari ini, sebagai notifikasi
     * dan ucapan.
     */
    private void beritahuJanji(JSONObject e) {
        String pelanggan = e.optString("pelanggan", "");
        if (pelanggan.isEmpty()) pelanggan = "Pelanggan";
        String noSl = e.optString("no_sl", "");
        String tglJanji = e.optString("tgl_janji", "");
        String pesan = pelanggan + " janji bayar hari ini";
        String detail = "Pengingat janji bayar"
                + (noSl.isEmpty() ? "" : " · " + noSl)
                + (tglJanji.isEmpty() ? "" : " · dijanjikan " + tglJanji);
        // The full text is persisted and shown, while Suara speaks only the short pesan.
        pesanTerakhir = pesan + " · " + detail;
        getSharedPreferences(SIMPANAN, MODE_PRIVATE)
                .edit().putString(KUNCI_PESAN, pesanTerakhir).apply();
        tampilkanNotif(pesanTerakhir);
        // Suara selalu, tanpa melihat apakah aplikasi sedang tampak.
        if (suara != null) {
            suara.notifikasi(pesan);
        }
    }

    /** Sebutan hasil kunjungan dalam kalimat lisan yang wajar. */
    private static String sebutanHasil(JSONObject s) {
        String hasil = s.optString("hasil", "");
        if ("janji_bayar".equals(hasil)) return "janji bayar";
        if ("rumah_kosong".equals(hasil)) return "rumah kosong";
        if ("tidak_bertemu".equals(hasil)) return "tidak bertemu penghuni";
        if ("menolak".equals(hasil)) return "menolak bayar";
        if ("sebagian".equals(hasil)) return "dibayar sebagian";
        // Codes not matched above use the server's "hasil_label", lower-cased, or the generic
        // "hasil kunjungan" when it is empty.
        String label = s.optString("hasil_label", "");
        return label.isEmpty() ? "hasil kunjungan" : label.toLowerCase(Locale.ROOT);
    }

    private void beritahu(JSONObject s) {
        String petugas = s.optString("petugas", "");
        long jumlah = s.optLong("jumlah", 0);
        String pelanggan = s.optString("pelanggan", "");
        String noSl = s.optString("no_sl", "");
        boolean janji = "janji_bayar".equals(s.optString("hasil", ""))
                || s.optBoolean("janji", false);
        // Rumah kosong dikenali dari kolom "hasil" atau flag "rumah_kosong".
        boolean kosong = "rumah_kosong".equals(s.optString("hasil", ""))
                || s.optBoolean("rumah_kosong", false);
        String sebutan = sebutanHasil(s);

        // Tanpa uang (janji bayar, rumah kosong, dll.): suara sebutkan
        // pelanggannya, bukan nol rupiah, dan isi notifikasi sebutkan hasilnya.
        String lisan;
        // Order matters: a promise wins over an empty house, and both win over an amount. Example:
        // jumlah 1250000 with neither flag speaks "petugas berhasil menagih satu juta dua ratus
        // lima puluh ribu rupiah".
        if (janji) {
            lisan = pelanggan + " janji bayar";
        } else if (kosong) {
            lisan = pelanggan + " rumah kosong";
        } else if (jumlah > 0) {
            lisan = petugas + " berhasil menagih " + Suara.rupiahLisan(jumlah);
        } else {
            lisan = pelanggan + " " + sebutan;
        }

        String detail;
        if (janji) {
            detail = "Petugas " + petugas
                    + (noSl.isEmpty() ? "" : " · " + noSl)
                    + (jumlah > 0 ? " · dijanjikan "
                            + Suara.rupiahLisan(jumlah) : " · dijanjikan dibayar");
        } else if (kosong) {
            detail = "Rumah kosong · petugas " + petugas
                    + (noSl.isEmpty() ? "" : " · " + noSl);
        } else {
            detail = jumlah > 0
                    ? "Pelanggan " + pelanggan
                            + (noSl.isEmpty() ? "" : " (" + noSl + ")")
                    : "Tidak ada setoran · " + sebutan + " · petugas " + petugas;
        }
        // Both parts go into the notification; only lisan is spoken.
        pesanTerakhir = lisan + " · " + detail;

        getSharedPreferences(SIMPANAN, MODE_PRIVATE)
                .edit().putString(KUNCI_PESAN, pesanTerakhir).apply();
        tampilkanNotif(pesanTerakhir);
        // Bunyi dan suara hanya bila aplikasi tidak sedang tampak di layar.
        if (!MainActivity.tampak() && suara != null) {
            suara.notifikasi(lisan);
        }
    }

    /**
     * The cookie header is set by hand because HttpURLConnection does not read the WebView cookie
     * store. Connect and read each time out after 15 s.
     */
    private JSONObject ambilJson(String alamat, String sesi) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(alamat).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cookie", sesi);
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String b;
            // Lines are joined without separators, which a JSON parser does not need.
            while ((b = r.readLine()) != null) {
                sb.append(b);
            }
            r.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private long sejak() {
        return getSharedPreferences(SIMPANAN, MODE_PRIVATE).getLong(KUNCI_SEJAK, 0L);
    }

    private void simpanSejak(long t) {
        getSharedPreferences(SIMPANAN, MODE_PRIVATE)
                .edit().putLong(KUNCI_SEJAK, t).apply();
    }

    // --- Notifikasi ------------------------------------------------------

    private void siapkanKanal() {
        // Channels exist only on Android 8+; older versions use the channel-less builder below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel k = new NotificationChannel(
                KANAL,
                getString(R.string.notif_kanal),
                NotificationManager.IMPORTANCE_LOW);
        k.setDescription(getString(R.string.notif_kanal_ket));
        // The channel stays silent, with low importance and no vibration, so all audio comes from
        // Suara.
        k.setSound(null, null); // bunyi ditangani Suara sendiri
        k.enableVibration(false);
        nm.createNotificationChannel(k);
    }

    private Notification bangunNotif(String teks) {
        Intent buka = new Intent(this, MainActivity.class);
        buka.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required on Android 12+; request code 0 keeps a single PendingIntent
        // that FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pi = PendingIntent.getActivity(this, 0, buka,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, KANAL);
        }
        // setOnlyAlertOnce keeps updates under the same id from alerting again; setOngoing keeps
        // the notification from being swiped away.
        b.setContentTitle(getString(R.string.notif_judul))
                .setContentText(teks == null || teks.isEmpty()
                        ? getString(R.string.notif_latar_aktif) : teks)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Clears sound and vibration on pre-Android 8 devices, where channel settings do not
        // apply.
        b.setSound(null);
        b.setVibrate(null);
        return b.build();
    }

    private void mulaiDiDepan() {
        Notification n = bangunNotif(pesanTerakhir);
        // Android 14+ requires a foreground service type to be passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_NOTIF, n);
        }
    }

    private void tampilkanNotif(String teks) {
        // Failures are swallowed so a failed post cannot abort periksaSekali before the cursor is
        // saved.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(ID_NOTIF, bangunNotif(teks));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Static entry point for other components; a null context is ignored and any start failure is
     * swallowed.
     */
    public static void mulai(Context ctx) {
        if (ctx == null) return;
        try {
            Intent i = new Intent(ctx, NotifLatar.class);
            i.setAction(AKSI_MULAI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception ignored) {
        }
    }

}
