/*
 * Maps one integer, fixed when the object is built, to a no-argument function that forwards each
 * call to one parameterless static member. One class can then stand in for many different
 * suppliers. Most targets live on DataStore, and only index 1 reaches into GuardedProcessPool.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.bg.GuardedProcessPool

/**
 * classId is read-only and is the only state, so an instance always forwards to the same target.
 */
class DataStoreLambda10(val classId: Int) : () -> Any? {
    /**
     * Nothing is cached: every invoke makes a fresh call and returns that member's result, typed
     * only as Any?, so callers must cast it.
     */
    override fun invoke(): Any? {
        // Ids 0 through 27 each reach their own target. Any other value, negative or 28 and above,
        // falls to else and calls the fallback member instead of throwing.
        when (classId) {
            0 -> return DataStore.`$r8$lambda$75SRUCBdkzA0nQzxJZlmwrsTXbs`()
            // Only this branch calls GuardedProcessPool, which is why that import exists;
            // renumbering it changes what id 1 reaches.
            1 -> return GuardedProcessPool.`$r8$lambda$vhzj4IAi9qJpDJB8oQ4_1KJeTz8`()
            2 -> return DataStore.`$r8$lambda$ayR0DyXZzoNDTS6zoaJtWHzSxdo`()
            3 -> return DataStore.`$r8$lambda$4_XY7XFQG1_qcEhUOfYy80MVips`()
            4 -> return DataStore.`$r8$lambda$Un3psUoKPb1aHpQ2AB9A_u6GkY4`()
            5 -> return DataStore.`$r8$lambda$17qXTLKhblXkyRsTnV0eIrB7Usw`()
            6 -> return DataStore.`$r8$lambda$Rn_uTykLo8niyucf__XlKFd1lKM`()
            7 -> return DataStore.`$r8$lambda$_GUkX2ol7FCNAxDUehPf9Gn_eeo`()
            8 -> return DataStore.`$r8$lambda$MXEzFCfuYm_72_3A02UNaBML_CQ`()
            9 -> return DataStore.`$r8$lambda$1LbxcqQTerHjubmiY7rpXkIVnkE`()
            10 -> return DataStore.`$r8$lambda$4_rfE_mL9L4sPnlp_uy5hGkTdcw`()
            11 -> return DataStore.`$r8$lambda$11zotNCxjWKFmECsc6C12Nj12xY`()
            12 -> return DataStore.`$r8$lambda$iLQtTgZtMmYwtfrufhEsBMOuYBI`()
            13 -> return DataStore.`$r8$lambda$8zwGrox2zk_a6S4RntmIQMQFMvM`()
            14 -> return DataStore.`$r8$lambda$itAN0kL_3uUvb9o4SE_kGlrU8Uk`()
            15 -> return DataStore.`$r8$lambda$ogc3N954wMBvFw1wXcxGAg_j1kw`()
            16 -> return DataStore.`$r8$lambda$wZl77WCOIabJQhVIgccEMwUZ_r8`()
            17 -> return DataStore.`$r8$lambda$9CKPX16EayeqfVbzJ04lH8wSSvg`()
            18 -> return DataStore.`$r8$lambda$_B9wb8fOCPDo4FBziR8WQvrenRY`()
            19 -> return DataStore.`$r8$lambda$LSgnqGDRozVyzq_ccBev0Eh7UgU`()
            20 -> return DataStore.`$r8$lambda$cHvJRNhZSupKcUBYd2G0u5BACyE`()
            21 -> return DataStore.`$r8$lambda$5aIewhILRiddfbqnxyzgML2c2Xw`()
            22 -> return DataStore.`$r8$lambda$1D3SqmQ7EeOic4IyhntpRP3zsXw`()
            23 -> return DataStore.`$r8$lambda$vs5zD_YLBGAgbh8c8heGxa7RvXI`()
            24 -> return DataStore.`$r8$lambda$3mAEvX1ma4tHhP_NI_kn9JsqfVs`()
            25 -> return DataStore.`$r8$lambda$oZiIrazvwWJk_muNfco63fy1RzU`()
            26 -> return DataStore.`$r8$lambda$3it_jnirz3YtLB8jbSLNe_SOOYU`()
            27 -> return DataStore.`$r8$lambda$_DU03cHmAFZP3Z9IkZSZw7rCVFw`()
            else -> return DataStore.`$r8$lambda$gNVASjYIWvFdjyqz_El9Z1p41zg`()
        }
    }
}
