/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 3.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile3Service extends SubscriptionQuickTileService {
   private final int slotIndex = 3;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
