/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 1.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile1Service extends SubscriptionQuickTileService {
   private final int slotIndex = 1;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
