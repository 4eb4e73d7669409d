/*
 * Android service that meets BaseService.Interface by forwarding every lifecycle and runner call,
 * from onBind and onStartCommand to startRunner, stopRunner and killProcesses, to the interface's
 * DefaultImpls with itself as the receiver. Its own behaviour is limited to a fixed log tag, a
 * notification under the "service-proxy" identifier and a wake lock. Per-service state lives in
 * the BaseService.Data created at construction.
 */
package io.nekohasekai.sagernet.bg;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.database.ProxyEntity;

import kotlin.coroutines.Continuation;

public final class ProxyService extends Service implements BaseService.Interface {
   /**
    * Built in the constructor with this service as owner and never replaced, so every delegated
    * call sees the same state object.
    */
   private final BaseService.Data data;
   /**
    * Null until acquireWakeLock stores a lock; also writable through setWakeLock.
    */
   private PowerManager.WakeLock wakeLock;

   public ProxyService() {
      this.data = new BaseService.Data(this);
   }

   public BaseService.Data getData() {
      return this.data;
   }

   public PowerManager.WakeLock getWakeLock() {
      return this.wakeLock;
   }

   public void setWakeLock(PowerManager.WakeLock wakeLock) {
      this.wakeLock = wakeLock;
   }

   public boolean canReloadSelector() {
      return BaseService.Interface.DefaultImpls.canReloadSelector(this);
   }

   public Object lateInit(Continuation continuation) {
      return BaseService.Interface.DefaultImpls.lateInit(this, continuation);
   }

   public IBinder onBind(Intent intent) {
      return BaseService.Interface.DefaultImpls.onBind(this, intent);
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      return BaseService.Interface.DefaultImpls.onStartCommand(this, intent, flags, startId);
   }

   public ProxyEntity persistStats() {
      return BaseService.Interface.DefaultImpls.persistStats(this);
   }

   public Object preInit(Continuation continuation) {
      return BaseService.Interface.DefaultImpls.preInit(this, continuation);
   }

   public void reload() {
      BaseService.Interface.DefaultImpls.reload(this);
   }

   public Object startProcesses(Continuation continuation) {
      return BaseService.Interface.DefaultImpls.startProcesses(this, continuation);
   }

   public void startRunner() {
      BaseService.Interface.DefaultImpls.startRunner(this);
   }

   public void stopRunner(boolean restart, String message) {
      BaseService.Interface.DefaultImpls.stopRunner(this, restart, message);
   }

   public String getTag() {
      return "SagerNetProxyService";
   }

   public ServiceNotification createNotification(String profileName) {
      return new ServiceNotification(this, profileName, "service-proxy", true);
   }

   /**
    * Requests level 1, which is PowerManager's partial wake lock that keeps the CPU running, and
    * acquires it with no timeout, hence the suppressed lint warning; it stays held until released
    * through the stored reference.
    */
   @SuppressLint({"WakelockTimeout"})
   public void acquireWakeLock() {
      PowerManager power = SagerNet.Companion.getPower();
      PowerManager.WakeLock lock = power.newWakeLock(1, "sagernet:proxy");
      lock.acquire();
      this.setWakeLock(lock);
   }

   public void killProcesses() {
      BaseService.Interface.DefaultImpls.killProcesses(this);
   }
}
