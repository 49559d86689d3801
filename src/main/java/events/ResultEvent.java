/*
 * Mutable pair of an int code and an untyped result, both public.
 */
package events;

/** A finished exchange: a code (0 ok) and the event it produced. */
public final class ResultEvent {
    public int code;
    public Object result;
}
