// Stand-in for JSR 120 (javax.wireless.messaging): only the member RechargeMenu calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
