/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 0.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile0Service extends SubscriptionQuickTileService {
   private final int slotIndex = 0;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
