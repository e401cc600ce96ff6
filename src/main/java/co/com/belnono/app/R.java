package co.com.belnono.app;

/**
 * Recursos compilados.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_chat = 0x7F07008D;
        public static int ic_cuenta = 0x7F070090;
        public static int ic_empresa = 0x7F070091;
        public static int ic_maquina = 0x7F070096;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0E0000;
        public static int ic_launcher_round = 0x7F0E0002;
        public static int ic_launcher_foreground = 0x7F0E0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F0B001C;
    }

    public static final class menu {
        private menu() {}
        public static int nav = 0x7F0D0000;
    }

    public static final class id {
        private id() {}
        public static int web = 0x7F0801C9;
        public static int nav = 0x7F080110;
        public static int swipe = 0x7F08018B;
        public static int sin_conexion = 0x7F08016F;
        public static int reintentar = 0x7F08014A;
        public static int progreso = 0x7F080144;
        public static int nav_maquina = 0x7F080113;
        public static int nav_empresa = 0x7F080112;
        public static int nav_whatsapp = 0x7F080114;
        public static int nav_cuenta = 0x7F080111;
    }

    public static final class color {
        private color() {}
        public static int gets_morado = 0x7F05005E;
        public static int gets_oscuro = 0x7F05005F;
        public static int gets_fondo = 0x7F05005D;
        public static int gets_texto = 0x7F050060;
        public static int ic_launcher_background = 0x7F050063;
        public static int nav_color = 0x7F0502F2;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F10001C;
        public static int nav_maquina = 0x7F10009E;
        public static int nav_empresa = 0x7F10009D;
        public static int nav_whatsapp = 0x7F10009F;
        public static int nav_cuenta = 0x7F10009C;
        public static int sin_conexion = 0x7F1000AD;
        public static int reintentar = 0x7F1000A5;
        public static int descargando = 0x7F10002F;
        public static int sin_app = 0x7F1000AC;
    }

    public static final class style {
        private style() {}
        public static int Theme_GETS = 0x7F110227;
    }
}
