package app.bridge;

/** Thrown when a mail service response is larger than the app reads. */
public final class SizeLimitException extends Exception {
}
