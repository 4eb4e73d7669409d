/*
 * Routes the modern home screen's add menu to its actions and carries out the actions that work on
 * the database. The dispatcher maps each known menu id to one of these: an editor launch, a
 * scanner, a QR dialog, a clipboard or file import, a connection test, a cleanup of the current
 * group, a subscription update or a change of group order. Database reads and writes go through
 * runOnDefaultDispatcher, and dialogs and snackbars come back through onMainDispatcher. Clipboard
 * and file imports both end in importProxiesFromModernMenu, which writes into the group chosen for
 * import and refreshes the modern home cards. The two silent tests share DataStore.runningTest, so
 * a second start from this menu is ignored while one is still running.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.GroupOrder
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ManualServersGroup
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.sortedForConfigurationDisplay
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcSettingsActivity
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.ui.profile.ChainSettingsActivity
import io.nekohasekai.sagernet.ui.profile.HttpSettingsActivity
import io.nekohasekai.sagernet.ui.profile.HysteriaSettingsActivity
import io.nekohasekai.sagernet.ui.profile.MieruSettingsActivity
import io.nekohasekai.sagernet.ui.profile.NaiveSettingsActivity
import io.nekohasekai.sagernet.ui.profile.SSHSettingsActivity
import io.nekohasekai.sagernet.ui.profile.ShadowsocksSettingsActivity
import io.nekohasekai.sagernet.ui.profile.SocksSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TrojanGoSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TrojanSettingsActivity
import io.nekohasekai.sagernet.ui.profile.TuicSettingsActivity
import io.nekohasekai.sagernet.ui.profile.VMessSettingsActivity
import io.nekohasekai.sagernet.ui.profile.WireGuardSettingsActivity
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.QRCodeDialog
import io.nekohasekai.sagernet.widget.TvReceiveQrDialog
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.Protocols
import moe.matsuri.nb4a.proxy.anytls.AnyTLSSettingsActivity
import moe.matsuri.nb4a.proxy.config.ConfigSettingActivity
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSSettingsActivity

/** 现代首页「添加」菜单：按菜单项分发对应操作。 */
internal fun dispatchModernHomeAddMenuItem(
    activity: MainActivity,
    item: MenuItem,
    openImportFilePicker: () -> Unit,
): Boolean {
    // Every handled id yields true, so the menu treats the click as consumed. Only the else branch
    // returns false, which leaves unknown ids to the caller.
    return when (item.itemId) {
        R.id.action_scan_qr_code -> {
            activity.startActivity(Intent(activity, ScannerActivity::class.java))
            true
        }

        R.id.action_show_qr_code_tv -> {
            runOnDefaultDispatcher {
                // Groups are read and sorted off the main thread, with ungrouped groups filtered
                // out. The chooser is then opened on the main dispatcher with that list.
                sortedForConfigurationDisplay(
                    SagerDatabase.groupDao.allGroups().filter { !it.ungrouped },
                ).also { groupList ->
                    onMainDispatcher { showGroupQrChooser(groupList, activity) }
                }
            }
            true
        }

        R.id.action_show_qr_receive_tv -> {
            // On TV a local receive server is started and its URL is shown as a QR dialog. If the
            // server returns no URL, an import error snackbar is shown instead. On other devices a
            // QR code of a fixed link is shown.
            if (SagerNet.isTv) {
                activity.startTvReceiveServer()?.let { url ->
                    TvReceiveQrDialog.newInstance(url).showAllowingStateLoss(
                        activity.supportFragmentManager,
                        "tv_receive_qr",
                    )
                } ?: activity.snackbar(activity.getString(R.string.action_import_err)).show()
            } else {
                QRCodeDialog("trsl://tv-receive", activity.getString(R.string.scan_to_send_to_tv))
                    .showAllowingStateLoss(activity.supportFragmentManager)
            }
            true
        }

        R.id.action_paste_from_clipboard_tv, R.id.action_import_clipboard -> {
            val text = SagerNet.clipboardText
            // isBlank catches both an empty clipboard and one that holds only whitespace, so
            // neither reaches the parser.
            if (text.isBlank()) {
                activity.snackbar(activity.getString(R.string.clipboard_empty)).show()
            } else {
                // Parsing runs in lifecycleScope, so it is cancelled if the activity is destroyed.
                activity.lifecycleScope.launch {
                    parseClipboardOrSubscriptionForModern(activity, text)
                }
            }
            true
        }

        R.id.action_add_via_cabinet -> {
            activity.startActivity(Intent(activity, CabinetProjectsActivity::class.java))
            // The exit animation is 0, so only the enter animation plays.
            activity.overridePendingTransition(R.anim.modern_activity_route_enter, 0)
            true
        }

        R.id.action_new_http -> {
            startManualProfileEditor(activity, Intent(activity, HttpSettingsActivity::class.java))
            true
        }

        R.id.action_new_socks -> {
            startManualProfileEditor(activity, Intent(activity, SocksSettingsActivity::class.java))
            true
        }

        R.id.action_new_ss -> {
            startManualProfileEditor(activity, Intent(activity, ShadowsocksSettingsActivity::class.java))
            true
        }

        R.id.action_new_vmess -> {
            startManualProfileEditor(activity, Intent(activity, VMessSettingsActivity::class.java))
            true
        }

        R.id.action_new_vless -> {
            // VLESS has no editor of its own here. It opens the VMess editor with the "vless"
            // extra set to true.
            startManualProfileEditor(activity, Intent(activity, VMessSettingsActivity::class.java).apply {
                putExtra("vless", true)
            })
            true
        }

        R.id.action_new_trojan -> {
            startManualProfileEditor(activity, Intent(activity, TrojanSettingsActivity::class.java))
            true
        }

        R.id.action_new_trojan_go -> {
            startManualProfileEditor(activity, Intent(activity, TrojanGoSettingsActivity::class.java))
            true
        }

        R.id.action_new_mieru -> {
            startManualProfileEditor(activity, Intent(activity, MieruSettingsActivity::class.java))
            true
        }

        R.id.action_new_naive -> {
            startManualProfileEditor(activity, Intent(activity, NaiveSettingsActivity::class.java))
            true
        }

        R.id.action_new_hysteria -> {
            startManualProfileEditor(activity, Intent(activity, HysteriaSettingsActivity::class.java))
            true
        }

        R.id.action_new_tuic -> {
            startManualProfileEditor(activity, Intent(activity, TuicSettingsActivity::class.java))
            true
        }

        R.id.action_new_olcrtc -> {
            startManualProfileEditor(activity, Intent(activity, OlcRtcSettingsActivity::class.java))
            true
        }

        R.id.action_new_ssh -> {
            startManualProfileEditor(activity, Intent(activity, SSHSettingsActivity::class.java))
            true
        }

        R.id.action_new_wg -> {
            startManualProfileEditor(activity, Intent(activity, WireGuardSettingsActivity::class.java))
            true
        }

        R.id.action_new_shadowtls -> {
            startManualProfileEditor(activity, Intent(activity, ShadowTLSSettingsActivity::class.java))
            true
        }

        R.id.action_new_anytls -> {
            startManualProfileEditor(activity, Intent(activity, AnyTLSSettingsActivity::class.java))
            true
        }

        R.id.action_new_config -> {
            startManualProfileEditor(activity, Intent(activity, ConfigSettingActivity::class.java))
            true
        }

        R.id.action_import_file -> {
            openImportFilePicker()
            true
        }

        R.id.action_new_chain -> {
            startManualProfileEditor(activity, Intent(activity, ChainSettingsActivity::class.java))
            true
        }

        R.id.action_connection_tcp_ping -> {
            startSilentTcpPingFromModernHome(activity, false)
            true
        }

        R.id.action_connection_url_test -> {
            startSilentUrlTestFromModernHome(activity)
            true
        }

        R.id.action_connection_test_delete_unavailable -> {
            // The read and filter run in the background. Only profiles with a test result other
            // than untested or available are collected.
            runOnDefaultDispatcher {
                // 状态 0 为未测试，1 为可用，其余视为不可用
                val profiles = SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
                    .filter { it.status != 0 && it.status != 1 }
                // With no failed profiles no dialog appears and nothing changes. Deletion waits
                // for Yes and then runs off the main thread. The plural count is the number of
                // matches, for example 3 profiles gives the count 3.
                if (profiles.isNotEmpty()) {
                    onMainDispatcher {
                        MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.confirm)
                            .setMessage(
                                activity.resources.getQuantityString(
                                    R.plurals.delete_confirm_prompt,
                                    profiles.size,
                                    profiles.size,
                                ),
                            )
                            .setPositiveButton(R.string.yes) { _, _ ->
                                runOnDefaultDispatcher { ProfileManager.deleteProfiles(profiles) }
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                    }
                }
            }
            true
        }

        R.id.action_connection_test_clear_results -> {
            runOnDefaultDispatcher {
                // Only profiles already tested are reset, and each one gets status 0, ping 0 and
                // error null in one batch update. The reload is posted even when nothing changed,
                // so the list always redraws.
                val toUpdate = SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
                    .filter { it.status != 0 }
                    .onEach {
                        it.status = 0
                        it.ping = 0
                        it.error = null
                    }
                if (toUpdate.isNotEmpty()) {
                    ProfileManager.updateProfile(toUpdate)
                }
                onMainDispatcher {
                    GroupManager.postReload(DataStore.currentGroupId())
                }
            }
            true
        }

        R.id.action_remove_duplicate -> {
            runOnDefaultDispatcher {
                val profiles = SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
                val toRemove = ArrayList<ProxyEntity>()
                // LinkedHashSet.add returns false when an equal key is already present. The first
                // profile with a given key is kept and every later one is queued for removal. For
                // example, with profiles A, B and A2, where A2 builds the same Deduplication as A,
                // toRemove holds only A2.
                val lookup = LinkedHashSet<Protocols.Deduplication>()
                profiles.forEach {
                    if (!lookup.add(Protocols.Deduplication(it.requireBean(), it.displayType()))) {
                        toRemove.add(it)
                    }
                }
                if (toRemove.isNotEmpty()) {
                    onMainDispatcher {
                        MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.confirm)
                            .setMessage(
                                activity.resources.getQuantityString(
                                    R.plurals.delete_confirm_prompt,
                                    toRemove.size,
                                    toRemove.size,
                                ),
                            )
                            .setPositiveButton(R.string.yes) { _, _ ->
                                runOnDefaultDispatcher { ProfileManager.deleteProfiles(toRemove) }
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                    }
                }
            }
            true
        }

        R.id.action_clear_traffic_statistics -> {
            runOnDefaultDispatcher {
                // Only profiles with nonzero tx or rx are written. Unlike clearing test results,
                // this branch posts no reload.
                val toUpdate = SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
                    .filter { it.tx != 0L || it.rx != 0L }
                    .onEach {
                        it.tx = 0
                        it.rx = 0
                    }
                if (toUpdate.isNotEmpty()) {
                    ProfileManager.updateProfile(toUpdate)
                }
            }
            true
        }

        R.id.action_new_group -> {
            activity.startActivity(Intent(activity, GroupSettingsActivity::class.java))
            true
        }

        R.id.action_update_subscription -> {
            // The current group must be of type SUBSCRIPTION. Any other group gets a snackbar and
            // an error log entry and is not updated.
            val group = DataStore.currentGroup()
            if (group.type != GroupType.SUBSCRIPTION) {
                activity.snackbar(R.string.group_not_subscription).show()
                Logs.e("ModernAddMenu: Group(${group.displayName()}) is not subscription")
            } else {
                activity.lifecycleScope.launch {
                    GroupUpdater.startUpdate(group, true)
                }
            }
            true
        }

        R.id.action_update_all_subscriptions -> {
            MaterialAlertDialogBuilder(activity).apply {
                setTitle(R.string.confirm)
                setMessage(R.string.update_all_subscription)
                // After confirmation, every group of type SUBSCRIPTION is updated in the order
                // allGroups returns them. Non-subscription groups are skipped.
                setPositiveButton(R.string.yes) { _, _ ->
                    SagerDatabase.groupDao.allGroups()
                        .filter { it.type == GroupType.SUBSCRIPTION }
                        .forEach {
                            GroupUpdater.startUpdate(it, true)
                        }
                }
                setNegativeButton(R.string.no, null)
            }.show()
            true
        }

        R.id.action_order_origin -> {
            updateGroupOrder(activity, GroupOrder.ORIGIN)
            true
        }

        R.id.action_order_by_name -> {
            updateGroupOrder(activity, GroupOrder.BY_NAME)
            true
        }

        R.id.action_order_by_delay -> {
            updateGroupOrder(activity, GroupOrder.BY_DELAY)
            true
        }

        else -> false
    }
}

suspend fun importProxiesFromModernMenu(activity: MainActivity, proxies: List<AbstractBean>) {
    // The target group is read once, so every proxy in this batch lands in the same group.
    // Profiles are created one at a time in list order.
    val targetId = DataStore.selectedGroupForImport()
    for (proxy in proxies) {
        ProfileManager.createProfile(targetId, proxy)
    }
    onMainDispatcher {
        // editingGroup is pointed at the import target, and the snackbar count is the size of the
        // list, for example "added" with 4 for four proxies.
        DataStore.editingGroup = targetId
        activity.snackbar(
            activity.resources.getQuantityString(R.plurals.added, proxies.size, proxies.size),
        ).show()
        maybeRefreshModernAfterDbChange(activity)
    }
}

internal fun maybeRefreshModernAfterDbChange(activity: MainActivity) {
    // Outside the modern home style this does nothing, so callers can invoke it unconditionally.
    if (Theme.isModernHomeStyle()) {
        activity.refreshModernServerCard()
        activity.refreshModernHomeSubscriptionUi()
    }
}

private suspend fun parseClipboardOrSubscriptionForModern(activity: MainActivity, content: String) {
    try {
        // A null or empty parse result falls through to the no-proxies snackbar. A
        // SubscriptionFoundException carries a link, which is opened as a subscription import
        // instead. Any other exception is logged and its readable message is shown.
        val proxies = RawUpdater.parseRaw(content)
        if (!proxies.isNullOrEmpty()) {
            importProxiesFromModernMenu(activity, proxies)
            return
        }
        onMainDispatcher {
            activity.snackbar(activity.getString(R.string.no_proxies_found_in_clipboard)).show()
        }
    } catch (exception: SubscriptionFoundException) {
        activity.importSubscription(Uri.parse(exception.link))
    } catch (e: Exception) {
        Logs.w(e)
        onMainDispatcher {
            activity.snackbar(e.readableMessage).show()
        }
    }
}

private fun prepareNewManualServerProfile(activity: MainActivity) {
    // startManualProfileEditor calls this before starting the editor, so these writes happen
    // first. editingId becomes 0, and editingGroup becomes the id returned by
    // ManualServersGroup.ensureId.
    DataStore.editingId = 0L
    val manualGroupId = ManualServersGroup.ensureId()
    DataStore.editingGroup = manualGroupId
}

fun processModernAddMenuImportUri(activity: MainActivity, uri: Uri) {
    runOnDefaultDispatcher {
        try {
            // The display name is taken from the first row of the provider query. It is null when
            // the query returns no cursor. A missing DISPLAY_NAME column throws, which the generic
            // catch turns into an import error.
            val fileName = activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                cursor.moveToFirst()
                cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
            val proxies = mutableListOf<AbstractBean>()
            // The suffix test is case-sensitive, so "a.zip" is unpacked while "a.ZIP" is read as
            // plain text.
            if (fileName != null && fileName.endsWith(".zip")) {
                // 压缩包：逐个解析其中的文件
                ZipInputStream(activity.contentResolver.openInputStream(uri)).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry
                        // The stream is closed by use once nextEntry returns null.
                        if (entry == null) break
                        if (!entry.isDirectory) {
                            // readText on the ZipInputStream reads only the current entry, up to
                            // its end. The entry name is passed to parseRaw with the text.
                            // Directory entries are skipped, and results from all files are merged
                            // into one list.
                            val text = zip.bufferedReader().readText()
                            RawUpdater.parseRaw(text, entry.name)?.let { proxies.addAll(it) }
                            zip.closeEntry()
                        }
                    }
                }
            } else {
                // The non-null assertion throws when the provider opens no stream. That exception
                // is caught below and reported as an import error.
                val text = activity.contentResolver.openInputStream(uri)!!.use {
                    it.bufferedReader().readText()
                }
                RawUpdater.parseRaw(text, fileName ?: "")?.let { proxies.addAll(it) }
            }
            // An empty merged list shows the no-proxies message. Otherwise all proxies are
            // imported in a single batch.
            if (proxies.isEmpty()) {
                onMainDispatcher { showNoProxiesFound(activity) }
            } else {
                importProxiesFromModernMenu(activity, proxies)
            }
        } catch (e: SubscriptionFoundException) {
            // A subscription link found in any file stops the whole import. The exception is
            // passed to importSubscriptionFromLink in the activity's lifecycleScope.
            activity.lifecycleScope.launch { importSubscriptionFromLink(activity, e) }
        } catch (e: Exception) {
            Logs.w(e)
            onMainDispatcher { showImportError(activity, e) }
        }
    }
}

private fun startManualProfileEditor(activity: MainActivity, intent: Intent) {
    prepareNewManualServerProfile(activity)
    activity.startActivity(intent)
}

private fun startSilentTcpPingFromModernHome(activity: MainActivity, icmpPing: Boolean) {
    // A test already running makes this return with no feedback. When the ping dialog preference
    // is on, a snackbar is shown and no test starts.
    if (DataStore.runningTest) return
    if (DataStore.showPingDialog) {
        activity.snackbar(R.string.modern_open_configuration_for_ping_dialog).show()
        return
    }
    DataStore.runningTest = true
    val group = DataStore.currentGroup()
    runOnDefaultDispatcher {
        // With icmpPing false, as this menu passes it, the pool holds profiles whose bean can TCP
        // ping plus every config-type profile.
        val testPool = SagerDatabase.proxyDao.getByGroup(group.id).filter {
            if (icmpPing) it.requireBean().canICMPing() else (it.requireBean().canTCPing() || it.type == ProxyEntity.TYPE_CONFIG)
        }
        // Each status is reset to 0 and saved one profile at a time. The reload that follows lets
        // the list show the untested state before any worker starts.
        for (profile in testPool) {
            profile.status = 0
            ProfileManager.updateProfile(profile)
        }
        withContext(Dispatchers.Main) { GroupManager.postReload(group.id) }
        // All workers share this thread-safe queue and the same activity.
        val testPoolJobs = ConcurrentLinkedQueue(testPool)
        val tasks = ArrayList<Job>()
        // connectionTestConcurrent sets the number of workers. A value of 0 launches none, and
        // joinAll then returns at once.
        repeat(DataStore.connectionTestConcurrent) {
            tasks.add(launch(Dispatchers.IO) {
                runTcpPingWorker(testPoolJobs, icmpPing, activity)
            })
        }
        // joinAll suspends until every worker finishes. Only then is runningTest cleared on the
        // main thread and the group reloaded and refreshed.
        tasks.joinAll()
        withContext(Dispatchers.Main) {
            DataStore.runningTest = false
            GroupManager.postReload(group.id)
            maybeRefreshModernAfterDbChange(activity)
        }
    }
}

private fun startSilentUrlTestFromModernHome(activity: MainActivity) {
    if (DataStore.runningTest) return
    if (DataStore.showPingDialog) {
        activity.snackbar(R.string.modern_open_configuration_for_ping_dialog).show()
        return
    }
    DataStore.runningTest = true
    val group = DataStore.currentGroup()
    runOnDefaultDispatcher {
        // Unlike the TCP ping, the URL test takes every profile in the group without filtering. It
        // runs a single worker.
        val testPool = SagerDatabase.proxyDao.getByGroup(group.id)
        for (profile in testPool) {
            profile.status = 0
            ProfileManager.updateProfile(profile)
        }
        withContext(Dispatchers.Main) { GroupManager.postReload(group.id) }
        val testPoolJobs = ConcurrentLinkedQueue(testPool)
        val tasks = listOf(launch(Dispatchers.IO) {
            runUrlTestWorker(testPoolJobs)
        })
        tasks.joinAll()
        withContext(Dispatchers.Main) {
            DataStore.runningTest = false
            GroupManager.postReload(group.id)
            maybeRefreshModernAfterDbChange(activity)
        }
    }
}

private fun updateGroupOrder(activity: MainActivity, newOrder: Int) {
    val targetGroup = DataStore.currentGroup()
    // An order equal to the current one returns early, so no database write happens. Otherwise the
    // group object is changed and saved in the background.
    if (targetGroup.order == newOrder) {
        return
    }
    runOnDefaultDispatcher {
        targetGroup.order = newOrder
        GroupManager.updateGroup(targetGroup)
    }
}
