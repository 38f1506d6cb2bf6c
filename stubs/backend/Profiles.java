/**
 * Backend stand-in: profiles, avatars, feedback, sign-in and the activity centre.
 */
final class Profiles {

    private Profiles() {
    }

    static void register() {
    }
}
