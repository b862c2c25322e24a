/*
 * Hosts the customer web app in a full-screen WebView and links the page to Android features.
 * onCreate builds the layout, prepares speech and tones, and configures the WebView and its
 * clients. It then registers the PDAMSuara bridge and finally restores or loads the start address,
 * so the bridge and settings are in place for the first page. Every navigation passes through
 * tanganiAlamat, which keeps only http(s) pages on the server host inside and hands everything
 * else to external apps. File-picker, geolocation and camera/microphone requests from the page are
 * held in fields until onActivityResult or onRequestPermissionsResult answers them.
 */
package id.pdam.cilawu.web;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Request codes that route each result: REQ_FOTO is read in onActivityResult, REQ_MEDIA and
     * REQ_NOTIF in onRequestPermissionsResult, and REQ_LOKASI is checked in both.
     */
    private static final int REQ_FOTO = 1001;
    private static final int REQ_LOKASI = 1002;
    private static final int REQ_NOTIF = 1003;
    private static final int REQ_MEDIA = 1004;

    // Jembatan suara pengumuman layanan
    private static final String JEMBATAN_SUARA = "PDAMSuara";
    /**
     * Created in siapkanSuara and shut down and nulled in onDestroy; ucapkan checks it for null
     * before speaking.
     */
    private TextToSpeech mesinSuara;
    /**
     * volatile because siap() reads it from the JavaScript bridge, which WebView calls off the UI
     * thread, while the TTS init callback and onDestroy write it.
     */
    private volatile boolean suaraSiap = false;

    private WebView web;
    private ProgressBar progres;

    /**
     * Pending callback from onShowFileChooser; each path that answers it with onReceiveValue,
     * including null for cancel or failure, also clears it so only one is ever held.
     */
    private ValueCallback<Uri[]> pilihBerkas;
    /**
     * Content URI of the file the camera should write into; set by intentKamera and used in
     * onActivityResult when the camera returns no data of its own.
     */
    private Uri berkasKamera;

    /**
     * Geolocation callback and origin kept while the OS location dialog is open; jawabIzinLokasi
     * answers the callback with this origin and then drops it.
     */
    private GeolocationPermissions.Callback izinLokasi;
    private String asalLokasi = "";

    // Izin mikrofon/kamera yang diminta halaman web
    private PermissionRequest izinMedia;

    // Pemberi nada bel untuk jembatan suara
    private ToneGenerator bel;
    /**
     * Main-looper handler used only for the delayed second beep; onDestroy removes all its pending
     * posts before releasing the tone generator.
     */
    private final Handler pengatur = new Handler(Looper.getMainLooper());

    // Menandai apakah aplikasi sedang tampak di depan. Disetel di onResume/onPause.
    private static volatile boolean tampak = false;
    /**
     * Static, so code without a reference to this Activity can ask whether it is in the
     * foreground.
     */
    public static boolean tampak() { return tampak; }

    // Alamat awal aplikasi (aplikasi pelanggan). Disiapkan di onCreate dari resources.
    private String alamatAwal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Siapkan URL aplikasi pelanggan dari resources (jangan ditulis langsung di sini)
        alamatAwal = getString(R.string.alamat_server) + getString(R.string.halaman_awal);

        // Warna bar status disamakan dengan header aplikasi (biru primer 1573B4)
        getWindow().setStatusBarColor(Color.parseColor("#1573B4"));

        // Susun tampilan: bar progres tipis di atas, WebView memenuhi sisanya
        LinearLayout kulit = new LinearLayout(this);
        kulit.setOrientation(LinearLayout.VERTICAL);
        kulit.setBackgroundColor(Color.WHITE);

        // The horizontal style gives a determinate bar; onProgressChanged feeds it 0 to 100 and
        // shows it only while progress is below 100.
        progres = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progres.setMax(100);
        progres.setVisibility(View.GONE);
        // LayoutParams sizes are raw pixels, so the bar is 7 px tall regardless of screen density.
        kulit.addView(progres, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 7));

        web = new WebView(this);
        // Height 0 with weight 1 lets the WebView take all vertical space left after the bar.
        kulit.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(kulit);

        // Siapkan suara (TTS dan bel) lalu pengaturan WebView
        siapkanSuara();
        // siapkanWeb must run before the bridge is added and before any load, so JavaScript, the
        // user agent and the clients apply to the first page.
        siapkanWeb();

        // Daftarkan jembatan suara setelah pengaturan WebView siap, sebelum halaman dimuat
        web.addJavascriptInterface(new JembatanSuara(), JEMBATAN_SUARA);

        // Pulihkan keadaan bila Activity dibikin ulang (mis. rotasi), kalau tidak muat awal
        if (savedInstanceState != null) {
            // restoreState brings back the history saved in onSaveInstanceState; loading
            // alamatAwal in this case would replace it.
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(alamatAwal);
        }

        // Android 13+ butuh izin POST_NOTIFICATIONS untuk notifikasi latar.
        mintaIzinNotifikasi();

        // Aktifkan notifikasi saat aplikasi di latar.
        NotifLatar.mulai(this);
    }

    /** Minta izin notifikasi (Android 13+). Hasil tidak dipakai untuk menahan tampilan. */
    private void mintaIzinNotifikasi() {
        // Below API 33 notifications need no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        try {
            // The answer arrives in onRequestPermissionsResult under REQ_NOTIF, where a denial
            // only shows a toast.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        } catch (Exception ignored) {
        }
    }

    /** Siapkan TTS dan pemberi nada. Aman bila gagal — sekadar tanpa bunyi. */
    private void siapkanSuara() {
        // If the ToneGenerator cannot be created, bel stays null and bunyikanDing returns at once.
        try {
            // Nada dibunyikan lewat saluran notifikasi.
            bel = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (Exception e) { bel = null; }

        // The one-element array lets the init lambda reach the engine it is passed into, because
        // the lambda cannot refer to the variable still being assigned. If the callback fired
        // before the assignment, m would be null and suaraSiap would stay false.
        final TextToSpeech[] ref = new TextToSpeech[1];
        mesinSuara = ref[0] = new TextToSpeech(this, status -> {
            TextToSpeech m = ref[0];
            if (status == TextToSpeech.SUCCESS && m != null) {
                try {
                    // Indonesian is tried first; only missing data or no support falls back to the
                    // device locale, and any other result keeps Indonesian.
                    int hasil = m.setLanguage(new Locale("id", "ID"));
                    if (hasil == TextToSpeech.LANG_MISSING_DATA
                            || hasil == TextToSpeech.LANG_NOT_SUPPORTED) {
                        m.setLanguage(Locale.getDefault());
                    }
                    // Nada sedikit lebih lambat supaya terdengar tenang
                    m.setSpeechRate(0.95f);
                } catch (Exception e) { /* tetap pakai bahasa bawaan */ }
                // Set even when language setup threw, so the engine is used with its default
                // voice; it is never set when init status is not SUCCESS.
                suaraSiap = true;
            }
        });
    }

    /** Bunyikan dua nada bip singkat berurutan. */
    private void bunyikanDing() {
        if (bel == null) return;
        try {
            // Each tone lasts 140 ms and the second starts 220 ms after the first, leaving a gap
            // of 220 - 140 = 80 ms; if the first tone fails, the second is never scheduled.
            bel.startTone(ToneGenerator.TONE_PROP_BEEP, 140);
        } catch (Exception e) { return; }
        pengatur.postDelayed(() -> {
            try { bel.startTone(ToneGenerator.TONE_PROP_BEEP2, 140); } catch (Exception ignored) {}
        }, 220);
    }

    /**
     * Applies the settings and cookies, then installs three handlers: a WebViewClient for
     * navigation and errors, a download listener, and a WebChromeClient for progress, file picking
     * and permission prompts.
     */
    private void siapkanWeb() {
        WebSettings t = web.getSettings();
        t.setJavaScriptEnabled(true);
        t.setDomStorageEnabled(true);
        t.setDatabaseEnabled(true);
        t.setUseWideViewPort(true);
        t.setLoadWithOverviewMode(true);
        t.setSupportZoom(false);
        // With file and content access off, pages cannot load file: or content: URIs through this
        // WebView.
        t.setAllowFileAccess(false);
        t.setAllowContentAccess(false);
        t.setJavaScriptCanOpenWindowsAutomatically(false);
        // With multiple windows off, target=_blank links load in this same WebView and so still
        // pass through shouldOverrideUrlLoading.
        t.setSupportMultipleWindows(false);
        // An https page may not load any http subresources.
        t.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Supaya layanan bisa memutar audio tanpa sentuhan
        t.setMediaPlaybackRequiresUserGesture(false);

        // Tambahkan penanda agar web tahu ini dibuka dari APLIKASI Android
        t.setUserAgentString(t.getUserAgentString() + getString(R.string.penanda_aplikasi));

        web.setBackgroundColor(Color.WHITE);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Izinkan cookie sesi (login pengunjung) tersimpan agar tidak login ulang
        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cookie.setAcceptThirdPartyCookies(web, true);
        // Tandai sesi WebView untuk alamat aplikasi pelanggan dari resources.
        cookie.setCookie(getString(R.string.alamat_server), getString(R.string.cookie_aplikasi));
        // Writes the cookie store to disk now; onPageFinished and onPause repeat this.
        cookie.flush();

        web.setWebViewClient(new WebViewClient() {

            // Android API 21+
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView load; returning false lets it load in place.
                return tanganiAlamat(request.getUrl());
            }

            // Android API lama
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String alamat) {
                return tanganiAlamat(Uri.parse(alamat));
            }

            @Override
            public void onPageFinished(WebView view, String alamat) {
                progres.setVisibility(View.GONE);
                // Pastikan cookie sesi tersimpan ke penyimpanan tetap
                CookieManager.getInstance().flush();

                // Called again after every finished page, not only in onCreate.
                NotifLatar.mulai(MainActivity.this);
            }

            // Versi lama (API < 23) — sengaja diabaikan
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int kode, String pesan, String alamat) {
            }

            // Android API 23+ — error jaringan / gagal muat halaman utama
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main page switches to the offline page; a failed image or
                // script leaves the page as it is.
                if (request.isForMainFrame()) {
                    tampilkanGagalTersambung();
                }
            }
        });

        // Unduhan dibuka lewat aplikasi luar
        web.setDownloadListener((alamat, ua, disp, mime, panjang) -> {
            // Every download is handed to an external app whatever its type, with the same toast
            // text as the .apk case.
            pesan(getString(R.string.mengunduh_apk));
            bukaDiLuar(Uri.parse(alamat));
        });

        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int persen) {
                progres.setProgress(persen);
                progres.setVisibility(persen < 100 ? View.VISIBLE : View.GONE);
            }

            // Pemilihan foto: <input type="file"> dibuka kamera/galeri
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open is cancelled with null first, because only one
                // callback field exists.
                if (pilihBerkas != null) {
                    pilihBerkas.onReceiveValue(null);
                }
                pilihBerkas = callback;
                // Cleared so that a stale camera URI is never returned; intentKamera sets a fresh
                // one if a camera is available.
                berkasKamera = null;

                Intent kamera = intentKamera();

                // isCaptureEnabled reflects the capture attribute on the input. With it set and a
                // camera app present, the camera opens directly and no gallery is offered.
                if (params.isCaptureEnabled() && kamera != null) {
                    // capture=camera → langsung kamera
                    panggil(kamera, REQ_FOTO);
                    return true;
                }

                Intent galeri = params.createIntent();
                // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
                galeri.addCategory(Intent.CATEGORY_OPENABLE);

                if (kamera != null) {
                    // Beri pilihan: Kamera atau Galeri
                    Intent pilih = Intent.createChooser(galeri, getString(R.string.pilih_foto));
                    // EXTRA_INITIAL_INTENTS adds the camera as an extra entry in the chooser. Both
                    // paths use REQ_FOTO, and onActivityResult tells them apart by the returned
                    // data.
                    pilih.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{kamera});
                    panggil(pilih, REQ_FOTO);
                } else {
                    panggil(galeri, REQ_FOTO);
                }
                return true;
            }

            // Izin lokasi untuk halaman web
            @Override
            public void onGeolocationPermissionsShowPrompt(String asal,
                                                           GeolocationPermissions.Callback cb) {
                // If either fine or coarse location is already granted, the page gets access at
                // once with retain set to true, so WebView remembers the origin.
                if (punyaIzinLokasi()) {
                    cb.invoke(asal, true, true);
                } else {
                    // Kept until jawabIzinLokasi answers after the OS dialog.
                    izinLokasi = cb;
                    asalLokasi = asal;
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, REQ_LOKASI);
                }
            }

            // Izin mikrofon/kamera dari WebView juga butuh izin di level Android.
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                Uri asal = req.getOrigin();
                String[] diminta = req.getResources();
                boolean kameraDiminta = false, suaraDiminta = false;
                // Only video and audio capture set the flags; other resource kinds are ignored
                // here.
                for (String r : diminta) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) kameraDiminta = true;
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) suaraDiminta = true;
                }

                // Izinkan HANYA untuk domain server sendiri dan hanya mic/kamera
                if (asal == null || !milikServer(asal) || (!kameraDiminta && !suaraDiminta)) {
                    // Denied when the origin is missing, its host is not the server host, or
                    // neither camera nor microphone is among the resources.
                    req.deny();
                    return;
                }

                // The immediate grant needs both OS permissions; otherwise the request is stored
                // and only the permissions matching its resources are asked for.
                if (punyaIzinMedia()) {
                    beriIzinMedia(req, kameraDiminta, suaraDiminta);
                } else {
                    izinMedia = req;
                    List<String> daftar = new ArrayList<>();
                    // For example, a microphone-only request asks for RECORD_AUDIO alone.
                    if (suaraDiminta) daftar.add(Manifest.permission.RECORD_AUDIO);
                    if (kameraDiminta) daftar.add(Manifest.permission.CAMERA);
                    requestPermissions(daftar.toArray(new String[0]), REQ_MEDIA);
                }
            }
        });
    }

    /** Sudah punya izin Android untuk mikrofon DAN kamera? */
    private boolean punyaIzinMedia() {
        // Returns true only when both RECORD_AUDIO and CAMERA are granted.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Teruskan izin hanya untuk resource yang benar-benar sudah diizinkan di level OS. */
    private void beriIzinMedia(PermissionRequest req, boolean kameraDiminta, boolean suaraDiminta) {
        // The grant list follows current OS state, not just the request. For example, a request
        // for both with only CAMERA granted grants video only.
        List<String> beri = new ArrayList<>();
        if (kameraDiminta && checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            beri.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }
        if (suaraDiminta && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            beri.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }

        // When nothing is allowed, the request is denied with a toast rather than granted with an
        // empty list.
        if (beri.isEmpty()) {
            req.deny();
            pesan(getString(R.string.izin_media_ditolak));
        } else {
            req.grant(beri.toArray(new String[0]));
        }
    }

    /** Tangani alamat yang hendak dibuka; return true bila sudah ditangani (di luar). */
    private boolean tanganiAlamat(Uri uri) {
        // A null scheme or path becomes empty and both are lowercased, so HTTPS or .APK match the
        // checks below.
        String skema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String jalur = uri.getPath() == null ? "" : uri.getPath().toLowerCase();

        // 1) Unduhan .apk → buka lewat aplikasi luar
        if (jalur.endsWith(".apk")) {
            // The .apk check comes first, so even an .apk on the server host leaves the WebView.
            pesan(getString(R.string.mengunduh_apk));
            bukaDiLuar(uri);
            return true;
        }

        // 2) Skema bukan http(s) (tel:, mailto:, intent:, geo:, ...) → ke app luar
        if (!skema.equals("http") && !skema.equals("https")) {
            // An empty scheme also lands here, since it is neither http nor https.
            bukaDiLuar(uri);
            return true;
        }

        // 3) http(s) ke domain SERVER sendiri → izinkan tetap di aplikasi
        if (milikServer(uri)) {
            // Only an exact host match stays inside; a subdomain of the server host is opened
            // externally.
            return false;
        }

        // 4) Domain lain → buka lewat aplikasi luar
        bukaDiLuar(uri);
        return true;
    }

    /**
     * Compares hosts only, ignoring case, scheme and port. A missing host on either side counts as
     * not the server.
     */
    private boolean milikServer(Uri uri) {
        String host = Uri.parse(getString(R.string.alamat_server)).getHost();
        String hostUri = uri.getHost();
        return host != null && hostUri != null && hostUri.equalsIgnoreCase(host);
    }

    private void bukaDiLuar(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the target in its own task instead of this Activity's.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            pesan(getString(R.string.tidak_ada_aplikasi));
        }
    }

    /**
     * Returns a capture intent that writes to a new file under files/foto. It returns null when
     * there is no camera, the folder cannot be created, or no app handles capture. berkasKamera is
     * set before the final check, so it stays set even when that check returns null.
     */
    private Intent intentKamera() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return null;
        }
        File dir = new File(getFilesDir(), "foto");
        if (!dir.exists() && !dir.mkdirs()) return null;

        // The millisecond timestamp gives captures made in different milliseconds different file
        // names.
        File foto = new File(dir, "foto-" + System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus .berkas; getUriForFile throws unless a
        // FileProvider with that authority covers files/foto.
        berkasKamera = FileProvider.getUriForFile(this, getPackageName() + ".berkas", foto);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, berkasKamera);
        // The grant flags let the camera app write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (intent.resolveActivity(getPackageManager()) == null) {
            return null;   // tidak ada app kamera → cukup buka galeri
        }
        return intent;
    }

    /**
     * If no app can handle the intent, the pending file callback is answered with null so the
     * page's input is released.
     */
    private void panggil(Intent intent, int kode) {
        try {
            startActivityForResult(intent, kode);
        } catch (ActivityNotFoundException e) {
            pesan(getString(R.string.tidak_ada_aplikasi));
            if (pilihBerkas != null) {
                pilihBerkas.onReceiveValue(null);
                pilihBerkas = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int kode, int hasil, Intent data) {
        if (kode == REQ_FOTO) {
            Uri[] hasilUri = null;
            if (hasil == RESULT_OK) {
                // With no data URI and no clip data, the result is treated as a camera shot
                // already written to berkasKamera.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    // Kamera menulis langsung ke berkasKamera
                    if (berkasKamera != null) {
                        hasilUri = new Uri[]{berkasKamera};
                    }
                } else if (data.getClipData() != null) {
                    // Pilihan ganda
                    ClipData cd = data.getClipData();
                    // Multiple selection returns every item's URI, in clip order.
                    hasilUri = new Uri[cd.getItemCount()];
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        hasilUri[i] = cd.getItemAt(i).getUri();
                    }
                } else {
                    hasilUri = new Uri[]{data.getData()};
                }
            }
            // On cancel, hasilUri stays null, which tells WebView that nothing was chosen.
            if (pilihBerkas != null) {
                pilihBerkas.onReceiveValue(hasilUri);
                pilihBerkas = null;
            }
            berkasKamera = null;
        } else if (kode == REQ_LOKASI) {
            jawabIzinLokasi(hasil == RESULT_OK);
        } else {
            super.onActivityResult(kode, hasil, data);
        }
    }

    private boolean punyaIzinLokasi() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void jawabIzinLokasi(boolean boleh) {
        if (izinLokasi != null) {
            // The same value is passed for allow and retain, so a denial is not remembered and a
            // later prompt asks again.
            izinLokasi.invoke(asalLokasi, boleh, boleh);
            izinLokasi = null;
        }
        if (!boleh) {
            pesan(getString(R.string.izin_lokasi_ditolak));
        }
    }

    // Hasil permintaan izin runtime (lokasi, media, notifikasi)
    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasil) {
        if (kode == REQ_LOKASI) {
            // Only the first result is read; fine location was requested first, so hasil[0] is its
            // result.
            boolean boleh = hasil.length > 0 && hasil[0] == PackageManager.PERMISSION_GRANTED;
            jawabIzinLokasi(boleh);
        } else if (kode == REQ_MEDIA) {
            // Current OS state is read instead of hasil, because only a subset may have been asked
            // and hasil may hold a single entry.
            boolean suara = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean kamera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (izinMedia != null) {
                // The flags are rebuilt from the stored request's resources and passed to
                // beriIzinMedia, which grants only what the OS now allows.
                List<String> diminta = Arrays.asList(izinMedia.getResources());
                beriIzinMedia(izinMedia, diminta.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
                        diminta.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
                izinMedia = null;
            }
            if (!suara || !kamera) {
                pesan(getString(R.string.izin_media_ditolak));
            }
        } else if (kode == REQ_NOTIF) {
            // Bila ditolak: layar web tetap jalan normal, hanya ditampilkan pesan.
            if (hasil.length == 0 || hasil[0] != PackageManager.PERMISSION_GRANTED) {
                // An empty result array, as when the dialog is interrupted, counts as a denial.
                pesan(getString(R.string.izin_notif_ditolak));
            }
        } else {
            super.onRequestPermissionsResult(kode, izin, hasil);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tandai aplikasi tampak di depan; disetel kembali false di onPause.
        tampak = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so tampak() is false whenever the Activity is not in the foreground.
        tampak = false;
        // Flushing here writes session cookies to disk before the app goes to the background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle keadaan) {
        super.onSaveInstanceState(keadaan);
        // Saves WebView history into the bundle that onCreate passes to restoreState.
        web.saveState(keadaan);
    }

    @Override
    protected void onDestroy() {
        // Hentikan tugas tertunda dan lepaskan TTS serta pemberi nada.
        pengatur.removeCallbacksAndMessages(null);
        if (mesinSuara != null) {
            // stop cuts off any speech in progress before shutdown. Nulling the field makes
            // ucapkan posts that are still queued return early.
            try { mesinSuara.stop(); mesinSuara.shutdown(); } catch (Exception ignored) {}
            mesinSuara = null;
        }
        suaraSiap = false;
        if (bel != null) {
            try { bel.release(); } catch (Exception ignored) {}
            bel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and closes the Activity only when no earlier page
        // remains.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Tampilkan halaman info saat gagal tersambung; berisi tombol Coba Lagi. */
    private void tampilkanGagalTersambung() {
        if (web.getUrl() != null && web.getUrl().startsWith("data:")) {
            return;   // hindari loop error
        }
        String html = "<!DOCTYPE html><html lang=\"id\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>"
                + "body{font-family:sans-serif;text-align:center;padding:40px 24px;color:#0e2b47;background:#eef5fb}"
                + "h2{margin:18px 0 8px}p{color:#5c7794;line-height:1.6}"
                + "a{display:inline-block;margin-top:22px;background:#1573b4;color:#fff;text-decoration:none;"
                + "padding:14px 26px;border-radius:12px;font-weight:600}"
                + "</style></head><body>"
                + "<h2>" + getString(R.string.judul_putus) + "</h2>"
                + "<p>" + getString(R.string.pesan_putus).replace("\n", "<br>") + "</p>"
                + "<a href=\"" + alamatAwal + "\">" + getString(R.string.cobaLagi) + "</a>"
                + "</body></html>";
        // Using alamatAwal as the base URL gives the page the server origin, so the retry link is
        // an http(s) link to the server host that tanganiAlamat keeps inside the WebView.
        web.loadDataWithBaseURL(alamatAwal, html, "text/html", "utf-8", null);
    }

    private void pesan(String teks) {
        Toast.makeText(this, teks, Toast.LENGTH_SHORT).show();
    }

    /**
     * Jembatan suara pengumuman layanan untuk web (window.PDAMSuara).
     * Dipanggil lewat JS: PDAMSuara.siap(), PDAMSuara.ding(), PDAMSuara.ucapkan(teks).
     */
    private class JembatanSuara {
        /**
         * Called from JavaScript on a WebView background thread, which is why the flag it returns
         * is volatile.
         */
        @JavascriptInterface
        public boolean siap() {
            return suaraSiap;
        }

        @JavascriptInterface
        public void ding() {
            // Posted to the UI thread so the tone generator and handler are used on the same
            // thread that releases them in onDestroy.
            runOnUiThread(() -> bunyikanDing());
        }

        @JavascriptInterface
        public void ucapkan(String teks) {
            // Null or blank text is dropped; otherwise the trimmed text is spoken.
            if (teks == null || teks.trim().isEmpty()) return;
            final String bersih = teks.trim();
            runOnUiThread(() -> {
                // Returns without speaking if onDestroy has already released the engine.
                if (mesinSuara == null) return;
                try {
                    // Flush supaya ucapan lama tidak menumpuk bila dipanggil berkali-kali
                    mesinSuara.speak(bersih, TextToSpeech.QUEUE_FLUSH, null, "pdam-notif");
                } catch (Exception ignored) {}
            });
        }
    }
}
