// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

public class SnapshotParticipant<T> {
}
