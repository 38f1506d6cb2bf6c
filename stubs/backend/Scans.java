/**
 * Backend stand-in: genuine-copy codes and binding.
 */
final class Scans {

    private Scans() {
    }

    static void register() {
    }
}
