/*
 * Stand-in for org.webrtc.StatsReport (WebRTC Android library): served builds need native code that cannot
 * load on the JVM; this plain stand-in is one statistics report: an id, a type, a time and name/value pairs.
 */
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
