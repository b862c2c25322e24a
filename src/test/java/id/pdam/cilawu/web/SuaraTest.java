package id.pdam.cilawu.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: amounts in Indonesian words. */
public class SuaraTest {

    @Test
    public void angkaDanRupiahDalamKataKata() {
        assertEquals("satu juta dua ratus lima puluh ribu rupiah", Suara.rupiahLisan(1_250_000));
        assertEquals("nol", Suara.kataAngka(0));
        assertEquals("sebelas", Suara.kataAngka(11));
        assertEquals("dua belas", Suara.kataAngka(12));
        assertEquals("sembilan belas", Suara.kataAngka(19));
        assertEquals("empat puluh", Suara.kataAngka(40));
        assertEquals("empat puluh tujuh", Suara.kataAngka(47));
        assertEquals("seratus lima puluh", Suara.kataAngka(150));
        assertEquals("tiga ratus", Suara.kataAngka(300));
        assertEquals("seribu lima ratus", Suara.kataAngka(1_500));
        assertEquals("seratus ribu", Suara.kataAngka(100_000));
        assertEquals("dua juta", Suara.kataAngka(2_000_000));
        assertEquals("tiga miliar lima ratus", Suara.kataAngka(3_000_000_500L));
        assertEquals("satu triliun", Suara.kataAngka(1_000_000_000_000L));
    }
}
