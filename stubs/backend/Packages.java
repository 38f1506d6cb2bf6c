/**
 * Backend stand-in: resource packages, orders and payments.
 */
final class Packages {

    private Packages() {
    }

    static void register() {
    }
}
