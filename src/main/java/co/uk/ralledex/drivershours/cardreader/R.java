package co.uk.ralledex.drivershours.cardreader;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int usb_device_filter = 0x7f100002;
    }
}
