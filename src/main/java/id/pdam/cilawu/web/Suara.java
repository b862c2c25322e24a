package id.pdam.cilawu.web;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Notifikasi suara: bunyi pendek, lalu kata-kata ringkasan dibacakan lewat
 * TTS berbahasa Indonesia. Bila bahasa Indonesia tidak tersedia, dipakai
 * bahasa bawaan perangkat.
 */
public class Suara {

    private ToneGenerator bel;
    private TextToSpeech mesin;
    private boolean siap = false;
    private final Handler pengatur = new Handler(Looper.getMainLooper());

    public Suara(Context ctx) {
        try {
            bel = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (Exception e) {
            bel = null;
        }
        // The array lets the init callback reach the engine, which is not yet assigned when the
        // lambda is created. If the callback runs before h[0] is set, t is null and siap stays
        // false.
        final TextToSpeech[] h = new TextToSpeech[1];
        mesin = new TextToSpeech(ctx.getApplicationContext(), status -> {
            TextToSpeech t = h[0];
            if (status != TextToSpeech.SUCCESS || t == null) return;
            try {
                int r = t.setLanguage(new Locale("id", "ID"));
                if (r == TextToSpeech.LANG_MISSING_DATA
                        || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    t.setLanguage(Locale.getDefault());
                }
                // siap is set even when setting the language or the rate fails, so it only means
                // initialisation reported SUCCESS.
                t.setSpeechRate(0.95f);
            } catch (Exception ignored) {
            }
            siap = true;
        });
        h[0] = mesin;
    }

    /** Bunyi dulu, lalu ucapkan setelah jeda singkat. */
    public void notifikasi(String kata) {
        ding();
        // The 500 ms delay lets both tones finish: 140 ms, then another 140 ms starting at 220 ms,
        // ending around 360 ms.
        pengatur.postDelayed(() -> ucapkan(kata), 500);
    }

    /** Dua nada pendek berurutan. */
    public void ding() {
        if (bel == null) return;
        try {
            bel.startTone(ToneGenerator.TONE_PROP_BEEP, 140);
        } catch (Exception e) {
            return;
        }
        // The second tone runs on the main looper. If lepas() runs first, it removes this
        // callback, so the released bel is not used.
        pengatur.postDelayed(() -> {
            try {
                bel.startTone(ToneGenerator.TONE_PROP_BEEP2, 140);
            } catch (Exception ignored) {
            }
        }, 220);
    }

    public void ucapkan(String kata) {
        if (kata == null || kata.trim().isEmpty() || mesin == null) return;
        try {
            // QUEUE_FLUSH cuts off any speech still playing, so a fast run of items only finishes
            // the last one. mesin.speak works whether or not siap is true.
            mesin.speak(kata.trim(), TextToSpeech.QUEUE_FLUSH, null, "pdam-notif");
        } catch (Exception ignored) {
        }
    }

    /** Mesin suara sudah berhasil disiapkan. */
    public boolean siap() {
        return siap;
    }

    /** Lepaskan sumber daya — dipanggil ketika layanan latar dirusak. */
    public void lepas() {
        pengatur.removeCallbacksAndMessages(null);
        if (mesin != null) {
            try {
                mesin.stop();
                mesin.shutdown();
            } catch (Exception ignored) {
            }
            mesin = null;
        }
        siap = false;
        if (bel != null) {
            try {
                bel.release();
            } catch (Exception ignored) {
            }
            bel = null;
        }
    }

    /** Sebut nominal rupiah dalam kata-kata: "satu juta dua ratus lima puluh ribu rupiah". */
    public static String rupiahLisan(long nilai) {
        // The sign is dropped, so -5000 is read as "lima ribu rupiah". Math.abs(Long.MIN_VALUE)
        // stays negative, and SATUAN then throws.
        return kataAngka(Math.abs(nilai)) + " rupiah";
    }

    private static final String[] SATUAN = {
            "nol", "satu", "dua", "tiga", "empat", "lima", "enam",
            "tujuh", "delapan", "sembilan", "sepuluh", "sebelas"
    };

    /** Angka tidak negatif jadi kata-kata. */
    public static String kataAngka(long n) {
        // SATUAN includes 10 and 11 because Indonesian uses "sepuluh" and "sebelas" instead of the
        // "satu belas" pattern. 12 gives "dua belas".
        if (n < 12) return SATUAN[(int) n];
        if (n < 20) return SATUAN[(int) (n - 10)] + " belas";
        if (n < 100) {
            long sisa = n % 10;
            return SATUAN[(int) (n / 10)] + " puluh" + (sisa == 0 ? "" : " " + SATUAN[(int) sisa]);
        }
        // 100–199 and 1000–1999 use the prefix "se-": 150 gives "seratus lima puluh" and 1500
        // gives "seribu lima ratus".
        if (n < 200) return "seratus" + (n % 100 == 0 ? "" : " " + kataAngka(n % 100));
        if (n < 1000) return SATUAN[(int) (n / 100)] + " ratus"
                + (n % 100 == 0 ? "" : " " + kataAngka(n % 100));
        if (n < 2000) return "seribu" + (n % 1000 == 0 ? "" : " " + kataAngka(n % 1000));
        // Scales are tried from largest to smallest. 1,250,000 gives "satu juta" followed by
        // kataAngka(250000), which is "dua ratus lima puluh ribu". 2000–999999 falls through to
        // "ribu".
        long[] skala = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
        String[] nama = {"triliun", "miliar", "juta", "ribu"};
        for (int i = 0; i < skala.length; i++) {
            if (n >= skala[i]) {
                long sisa = n % skala[i];
                return kataAngka(n / skala[i]) + " " + nama[i]
                        + (sisa == 0 ? "" : " " + kataAngka(sisa));
            }
        }
        // Only values at or above the largest scale fail every branch, and those are impossible,
        // so this line is not reached for non-negative n. Values of 1000 trillion or more are read
        // as "… ribu triliun".
        return String.valueOf(n);
    }
}
