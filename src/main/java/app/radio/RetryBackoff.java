package app.radio;

// The cast watchdog's retry clock: when the stall began, the last retry, and the wait before the next.
public final class RetryBackoff {
    public long stallSince, lastRetryAt, retryDelay;
}
