/*
 * Subclass of SubscriptionQuickTileService whose only change is reporting slot index 4.
 */
package io.nekohasekai.sagernet.bg;

public final class SubscriptionQuickTile4Service extends SubscriptionQuickTileService {
   private final int slotIndex = 4;

   public int getSlotIndex() {
      return this.slotIndex;
   }
}
