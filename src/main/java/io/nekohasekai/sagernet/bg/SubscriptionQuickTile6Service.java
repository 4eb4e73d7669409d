/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 6.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile6Service extends SubscriptionQuickTileService {
   private final int slotIndex = 6;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
