package co.cyvavio.arsivfatura;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int ad = 0x7f0c001b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_fatura = 0x7f07006c;
    }
}
