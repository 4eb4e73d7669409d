/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 2.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile2Service extends SubscriptionQuickTileService {
   private final int slotIndex = 2;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
