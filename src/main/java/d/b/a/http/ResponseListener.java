/*
 * Callbacks for a response's status line, its transfer progress and its body text.
 */
package d.b.a.http;

public interface ResponseListener {
    void onBody(String body);

    void onProgress(long progress, long total);

    void onStatus(int statusCode, String reason);
}
