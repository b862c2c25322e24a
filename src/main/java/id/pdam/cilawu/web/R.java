package id.pdam.cilawu.web;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int alamat_server = 2131296256;
        public static int cobaLagi = 2131296265;
        public static int cookie_aplikasi = 2131296266;
        public static int halaman_awal = 2131296267;
        public static int izin_lokasi_ditolak = 2131296268;
        public static int izin_media_ditolak = 2131296269;
        public static int izin_notif_ditolak = 2131296270;
        public static int judul_putus = 2131296271;
        public static int mengunduh_apk = 2131296272;
        public static int nama_app = 2131296273;
        public static int notif_judul = 2131296274;
        public static int notif_kanal = 2131296275;
        public static int notif_kanal_ket = 2131296276;
        public static int notif_latar_aktif = 2131296277;
        public static int penanda_aplikasi = 2131296278;
        public static int pesan_putus = 2131296279;
        public static int pilih_foto = 2131296280;
        public static int tidak_ada_aplikasi = 2131296282;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131492864;
    }
}
