package com.solvador.sosqr;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int atalho_sos = 2130968576;

        public static int ic_notificacao = 2130968604;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() {}

        public static int alarme = 2131296256;

        public static int campainha = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 2131361819;

        public static int google_api_key = 2131361820;

        public static int google_app_id = 2131361821;

        public static int google_crash_reporting_api_key = 2131361822;

        public static int google_storage_bucket = 2131361823;

        public static int project_id = 2131361824;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131427328;

        public static int TemaAlarme = 2131427329;
    }
}
