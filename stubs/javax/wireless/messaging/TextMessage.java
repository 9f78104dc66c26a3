/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: the members that
 * RecordWriter calls, no more.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
