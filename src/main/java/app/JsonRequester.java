package app;

import app.book.HttpPostClient;

/**
 * Posts a JSON body with the given headers (the profile upload before a bind).
 */
public class JsonRequester extends HttpPostClient {
}
