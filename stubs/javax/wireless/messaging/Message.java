// Stand-in for JSR 120 (javax.wireless.messaging), which a phone provides and no registry serves.
// MicroEmulator has no "sms" connection, so Connector.open("sms://...") fails: an SMS recharge stays unpaid.
package javax.wireless.messaging;

public interface Message {
}
