/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 7.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile7Service extends SubscriptionQuickTileService {
   private final int slotIndex = 7;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
