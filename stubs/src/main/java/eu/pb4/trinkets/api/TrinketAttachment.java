// Stand-in for the host type eu.pb4.trinkets.api.TrinketAttachment (skeleton; members come from the callers).
package eu.pb4.trinkets.api;

public class TrinketAttachment {
}
