// Stand-in for the phone's billing service, which can't be had here. It prints each request and
// answers unpaid: it never sets GameCanvas.promoted, so no level opens through it.
public final class EventLogger {

    public static void send(String code, String value) {
        System.out.println("EventLogger: billing request " + code + " " + value + ": unpaid");
    }
}
