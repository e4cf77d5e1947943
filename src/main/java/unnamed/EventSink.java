/*
 * Receives a readiness signal and typed events with payloads from AssetLoader and DispatchTask.
 */
package unnamed;

public interface EventSink {
    void onReady();
    void onEvent(int eventType, Object data);
}
