package id.pdam.cilawu.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 2, 3, 5, 6, 7, 8, 9 and 11: what the page asks of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HalamanTest {

    private static final int DITOLAK = PackageManager.PERMISSION_DENIED;
    private static final int DIIZINKAN = PackageManager.PERMISSION_GRANTED;

    private MainActivity a;
    private ShadowActivity sa;
    private WebView w;
    private String server;
    private String[] izinAwal;

    @Before
    public void buka() {
        a = MainActivityTest.luncurkan().get();
        sa = shadowOf(a);
        w = MainActivityTest.web(a);
        server = a.getString(R.string.alamat_server);
        izinAwal = jawabIzin(DITOLAK);
    }

    /** Answers the open permission dialog as the system does; returns what it asked for. */
    private String[] jawabIzin(int hasil) {
        Intent dialog = sa.getNextStartedActivity();
        String[] nama = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] h = new int[nama.length];
        Arrays.fill(h, hasil);
        if (hasil == DIIZINKAN) shadowOf(a.getApplication()).grantPermissions(nama);
        sa.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nama)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, h));
        return nama;
    }

    private static WebResourceRequest permintaan(String url, boolean utama) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return utama; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean buka(String url) {
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, permintaan(url, true));
    }

    private void dibukaDiLuar(String url) {
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void tautanDanUnduhan() {
        assertFalse(buka(server + "/pelanggan/tagihan"));
        assertNull(sa.getNextStartedActivity());

        assertTrue(buka("https://contoh.example/peta"));
        dibukaDiLuar("https://contoh.example/peta");
        assertTrue(buka("tel:0262123456"));
        dibukaDiLuar("tel:0262123456");
        assertTrue(buka(server + "/unduh/PDAM.APK"));
        dibukaDiLuar(server + "/unduh/PDAM.APK");
        assertEquals(a.getString(R.string.mengunduh_apk), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        shadowOf(w).getDownloadListener().onDownloadStart(server + "/berkas.pdf", "ua", "", "application/pdf", 10);
        assertEquals(a.getString(R.string.mengunduh_apk), ShadowToast.getTextOfLatestToast());
        dibukaDiLuar(server + "/berkas.pdf");

        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(buka("mailto:loket@contoh.example"));
        assertEquals(a.getString(R.string.tidak_ada_aplikasi), ShadowToast.getTextOfLatestToast());
    }

    private final List<Uri[]> diterima = new ArrayList<>();

    private void pilihFoto(boolean ambil) {
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return ambil; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> cb = diterima::add;
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, p));
    }

    private Intent hasil(Uri... uri) {
        Intent data = new Intent();
        if (uri.length == 1) data.setData(uri[0]);
        if (uri.length > 1) {
            data.setClipData(ClipData.newRawUri("", uri[0]));
            for (int i = 1; i < uri.length; i++) data.getClipData().addItem(new ClipData.Item(uri[i]));
        }
        return data;
    }

    @Test
    public void unggahFotoDariKameraAtauGaleri() {
        PackageManager pm = a.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName kamera = new ComponentName("app.kamera", "app.kamera.Ambil");
        shadowOf(pm).addActivityIfNotPresent(kamera);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(kamera, f);

        pilihFoto(true);
        Intent ambil = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ambil.getAction());
        Uri foto = ambil.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(foto.toString().startsWith("content://id.pdam.cilawu.web.berkas/"));
        sa.callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, diterima.get(0));

        Uri satu = Uri.parse("content://galeri/1");
        Uri dua = Uri.parse("content://galeri/2");
        pilihFoto(false);
        Intent pilih = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pilih.getAction());
        Intent[] awal = (Intent[]) pilih.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, awal[0].getAction());
        sa.callOnActivityResult(1001, Activity.RESULT_OK, hasil(satu));
        assertArrayEquals(new Uri[]{satu}, diterima.get(1));

        // A second chooser answers the first with null; ClipData gives every Uri.
        pilihFoto(false);
        pilihFoto(false);
        assertNull(diterima.get(2));
        sa.callOnActivityResult(1001, Activity.RESULT_OK, hasil(satu, dua));
        assertArrayEquals(new Uri[]{satu, dua}, diterima.get(3));

        pilihFoto(false);
        sa.callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(diterima.get(4));

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowOf(a.getApplication()).checkActivities(true);
        pilihFoto(false);
        assertNull(diterima.get(5));
        assertEquals(a.getString(R.string.tidak_ada_aplikasi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void izinLokasiDanNotifikasi() {
        // Job 8: asked at start; refused, a toast and the page runs on.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, izinAwal);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.izin_notif_ditolak)));

        List<String> jawab = new ArrayList<>();
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt(server, (asal, boleh, ingat) -> jawab.add(asal + " " + boleh));
        assertEquals(1002, sa.getLastRequestedPermission().requestCode);
        jawabIzin(DITOLAK);
        chrome.onGeolocationPermissionsShowPrompt(server, (asal, boleh, ingat) -> jawab.add(asal + " " + boleh));
        jawabIzin(DIIZINKAN);
        assertEquals(List.of(server + " false", server + " true"), jawab);
        assertEquals(a.getString(R.string.izin_lokasi_ditolak), ShadowToast.getTextOfLatestToast());

        chrome.onGeolocationPermissionsShowPrompt(server, (asal, boleh, ingat) -> jawab.add("langsung " + boleh));
        assertEquals("langsung true", jawab.get(2));
    }

    /** The page's request for the camera or microphone, and what it was answered. */
    private static class Media extends PermissionRequest {
        final String asal;
        final String[] sumber;
        String jawaban;

        Media(String asal, String... sumber) {
            this.asal = asal;
            this.sumber = sumber;
        }

        public Uri getOrigin() { return Uri.parse(asal); }
        public String[] getResources() { return sumber; }
        public void grant(String[] r) { jawaban = String.join(",", r); }
        public void deny() { jawaban = "tolak"; }
    }

    @Test
    public void izinKameraDanMikrofonHanyaUntukServerSendiri() {
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        Media lain = new Media("https://contoh.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(lain);
        assertEquals("tolak", lain.jawaban);

        // Camera already allowed, the microphone asked for: only what the page asked is granted.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Media suara = new Media(server, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(suara);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                sa.getLastRequestedPermission().requestedPermissions);
        jawabIzin(DIIZINKAN);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, suara.jawaban);

        Media keduanya = new Media(server, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(keduanya);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE + "," + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                keduanya.jawaban);

        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Media kamera = new Media(server, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(kamera);
        jawabIzin(DITOLAK);
        assertEquals("tolak", kamera.jawaban);
        assertEquals(a.getString(R.string.izin_media_ditolak), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void halamanPutusHanyaUntukHalamanUtama() {
        String awal = server + a.getString(R.string.halaman_awal);
        shadowOf(w).getWebViewClient().onReceivedError(w, permintaan(server + "/logo.png", false), null);
        assertNull(shadowOf(w).getLastLoadDataWithBaseURL());

        shadowOf(w).getWebViewClient().onReceivedError(w, permintaan(awal, true), null);
        String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>" + a.getString(R.string.judul_putus) + "</h2>"));
        assertTrue(html.contains("<a href=\"" + awal + "\">" + a.getString(R.string.cobaLagi) + "</a>"));
    }

    private Object panggil(Object jembatan, String nama, Object... arg) throws Exception {
        for (Method m : jembatan.getClass().getMethods()) {
            if (m.getName().equals(nama)) {
                m.setAccessible(true);
                return m.invoke(jembatan, arg);
            }
        }
        throw new NoSuchMethodException(nama);
    }

    @Test
    public void jembatanSuaraUntukHalaman() throws Exception {
        Object jembatan = shadowOf(w).getJavascriptInterface("PDAMSuara");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(false, panggil(jembatan, "siap"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, panggil(jembatan, "siap"));

        panggil(jembatan, "ding");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

        panggil(jembatan, "ucapkan", "  Halo  ");
        panggil(jembatan, "ucapkan", "   ");
        assertEquals(List.of("Halo"), shadowOf(tts).getSpokenTextList());
    }
}
