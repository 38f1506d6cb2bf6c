package app;

import app.book.HttpPostClient;

/**
 * Posts a JSON body with the given headers (the password change).
 */
public class NetworkClient extends HttpPostClient {
}
