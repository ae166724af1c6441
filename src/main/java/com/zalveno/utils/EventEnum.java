/*
 * Defines a fixed set of event constants, each holding a string equal to its own constant name,
 * and parse turns such a string back into its constant.
 */
package com.zalveno.utils;

public enum EventEnum {
    Event_LEFT_EDGE("Event_LEFT_EDGE"),
    Event_RIGHT_EDGE("Event_RIGHT_EDGE"),
    Event_BOTTOM_EDGE("Event_BOTTOM_EDGE"),
    Event_AWAY_EDGE("Event_AWAY_EDGE"),
    Event_SCROLL_IDLE("Event_SCROLL_IDLE"),
    Event_LOAD_START("Event_LOAD_START"),
    Event_LOAD_END("Event_LOAD_END"),
    Event_KNOWN("Event_KNOWN");

    private String value;

    private EventEnum(String value) {
        this.value = value;
    }

    public static EventEnum parse(String value){
        if(value != null){
            for(EventEnum item : EventEnum.values()){
                if(value.equals(item.getValue())){
                    return item;
                }
            }
        }
        // A null or unmatched string, such as "Event_TOP_EDGE", returns Event_KNOWN instead of
        // null.
        return Event_KNOWN;
    }

    public String getValue() {
        return value;
    }
}
