/*
 * A message posted through EventBus: a fixed type plus two untyped payload slots whose meaning
 * depends on the type. Receivers switch on getEventType, as ScanDeviceActivity does.
 */
package com.belnono.tws.durk.model;

public class BaseEvent {

    public enum EventType {
        DEVICE_CONNECTED,
        DEVICE_DISCONNECTED,
        UPDATE_DEVICE_INFO,
        UPDATE_DEVICE_NAME,
        UPDATE_RSSI,
        START_SEND_DRAWABLE,
        SEND_DRAWABLE_FAILED,
        SEND_OTA_DATA,
        UPDATE_SCREEN_DIAPLAY_TEXT,
        UPDATE_EXPRESSE_ICON,
        UPDATE_TEXT_STYLE_COLOR
    }

    private final EventType eventType;
    /**
     * Both payloads stay null unless the sender sets them; receivers must cast them to whatever
     * type goes with the event type.
     */
    private Object mObject;
    private Object mObject2;

    public BaseEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Object getmObject() {
        return mObject;
    }

    public void setmObject(Object mObject) {
        this.mObject = mObject;
    }

    public Object getmObject2() {
        return mObject2;
    }

    public void setmObject2(Object mObject2) {
        this.mObject2 = mObject2;
    }
}
