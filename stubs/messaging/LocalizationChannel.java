// Stand-in for Flutter's LocalizationChannel (a library fragment no job reaches): called members only.
package messaging;

public final class LocalizationChannel {
    public Object handler;
    public Object channel;
}
