/**
 * Backend stand-in: bookshelf, book details, directories, pages, resources and teachers.
 */
final class Books {

    private Books() {
    }

    static void register() {
    }
}
