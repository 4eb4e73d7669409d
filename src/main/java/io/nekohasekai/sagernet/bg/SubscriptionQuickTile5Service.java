/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 5.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile5Service extends SubscriptionQuickTileService {
   private final int slotIndex = 5;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
