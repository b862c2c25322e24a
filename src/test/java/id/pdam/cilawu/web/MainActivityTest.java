package id.pdam.cilawu.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 4 and 10: the launcher activity, its progress bar and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity through the manifest's launcher intent, as the launcher does. */
    static ActivityController<MainActivity> luncurkan() {
        Context app = RuntimeEnvironment.getApplication();
        Intent luncur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, luncur).setup();
    }

    static ViewGroup kulit(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) {
        return (WebView) kulit(a).getChildAt(1);
    }

    @Test
    public void membukaAplikasiWebDanMemulihkanRiwayatSaatDibuatUlang() {
        ActivityController<MainActivity> c = luncurkan();
        MainActivity a = c.get();
        WebView w = web(a);
        String server = a.getString(R.string.alamat_server);

        assertEquals(server + a.getString(R.string.halaman_awal), shadowOf(w).getLastLoadedUrl());
        assertEquals(0xFF1573B4, a.getWindow().getStatusBarColor());
        assertTrue(w.getSettings().getUserAgentString().endsWith(a.getString(R.string.penanda_aplikasi)));
        assertTrue(CookieManager.getInstance().getCookie(server).contains(a.getString(R.string.cookie_aplikasi)));
        assertNotNull(shadowOf(w).getJavascriptInterface("PDAMSuara"));
        Intent layanan = shadowOf(a).getNextStartedService();
        assertEquals(NotifLatar.class.getName(), layanan.getComponent().getClassName());

        // Rotation: the page the user had reached comes back instead of the start page.
        shadowOf(w).pushEntryToHistory(server + "/pelanggan/tagihan");
        c.recreate();
        assertEquals(server + "/pelanggan/tagihan", web(c.get()).getUrl());
    }

    @Test
    public void barProgresTampilDiBawahSeratus() {
        MainActivity a = luncurkan().get();
        ProgressBar bar = (ProgressBar) kulit(a).getChildAt(0);
        WebView w = web(a);

        shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(w).getWebChromeClient().onProgressChanged(w, 70);
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void kembaliMenyusuriRiwayatLaluMenutup() {
        MainActivity a = luncurkan().get();
        WebView w = web(a);

        shadowOf(w).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(!a.isFinishing());

        shadowOf(w).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }
}
